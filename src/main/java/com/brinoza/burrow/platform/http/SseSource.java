package com.brinoza.burrow.platform.http;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SseSource {
    @NotNull
    String getSessionId();

    /**
     * The last event id the client saw is a nullable boxed Long, so a first connect leaves it out.
     */
    @NotNull
    SseSubscription open(@Nullable Long since);
}
