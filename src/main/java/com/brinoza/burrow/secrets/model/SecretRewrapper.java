package com.brinoza.burrow.secrets.model;

import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

public interface SecretRewrapper {

    /**
     * The operation maps bytes plus an int to bytes. batchSize sets the size of each batch.
     */
    int rewrap(@NotNull Function2<? super byte[], ? super Integer, byte[]> operation, int batchSize);
}
