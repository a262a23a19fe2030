/*
 * Names a table and re-wraps its data through a bytes-and-int-to-bytes block toward a given key
 * version, returning an int.
 */
package com.brinoza.burrow.platform.core;

import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

public interface RewrappableTable {
    @NotNull
    String tableName();

    int rewrap(@NotNull Function2<? super byte[], ? super Integer, byte[]> block, int keyVersion);
}
