package com.brinoza.deploy.signing;

import org.jetbrains.annotations.NotNull;

public interface DeployKeySource {
    /**
     * Takes a key id and a timestamp and returns the verification outcome as a boolean.
     */
    boolean verify(@NotNull String keyId, long timestamp);

}
