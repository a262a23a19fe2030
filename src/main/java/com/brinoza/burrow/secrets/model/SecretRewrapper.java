package com.brinoza.burrow.secrets.model;

import com.brinoza.burrow.platform.core.RewrappableTable;

import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

public interface SecretRewrapper extends RewrappableTable {

    /**
     * The operation maps bytes plus an int to bytes. keyVersion is the master-key version the keys are re-wrapped to.
     */
    int rewrap(@NotNull Function2<? super byte[], ? super Integer, byte[]> operation, int keyVersion);
}
