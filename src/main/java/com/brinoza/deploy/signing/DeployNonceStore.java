package com.brinoza.deploy.signing;

import org.jetbrains.annotations.NotNull;

public interface DeployNonceStore {
    /**
     * Records a nonce seen at time now; returns false if it was already recorded (a replay).
     */
    boolean recordIfAbsent(@NotNull String nonce, long now);

}
