package com.brinoza.burrow.platform.http;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RequestFactory {
    @NotNull
    String getHost();

    /**
     * The timeout is a nullable boxed Long, so callers can leave it out.
     */
    @NotNull
    ResponseStream open(@Nullable Long timeoutMs);
}
