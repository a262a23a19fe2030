package com.brinoza.ratelimit;

import io.ktor.server.application.ApplicationCall;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Resolve a per-client key for rate limiting from an incoming request. */
public interface ClientKeyExtractor {
    /** Returns null when no key can be derived. */
    @Nullable
    String extract(@NotNull ApplicationCall call);
}
