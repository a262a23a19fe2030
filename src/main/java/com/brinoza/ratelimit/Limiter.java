/*
 * Bucket contract: tryAcquire asks for permits and returns a decision, alongside reset, an idle
 * check against a threshold, and BucketState.
 */
package com.brinoza.ratelimit;

import org.jetbrains.annotations.NotNull;

public interface Limiter {
    boolean isIdle(long idleThresholdMs);

    @NotNull
    RateLimitDecision tryAcquire(int permits);

    void reset();

    @NotNull
    BucketState getState();

    /** Default-argument helper: permits defaults to 1. */
    @NotNull
    default RateLimitDecision tryAcquire() {
        return tryAcquire(1);
    }
}
