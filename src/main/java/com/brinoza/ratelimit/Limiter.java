package com.brinoza.ratelimit;

import org.jetbrains.annotations.NotNull;

public interface Limiter {
    boolean allow(long now);

    @NotNull
    RateLimitDecision tryAcquire(int permits);

    void reset();

    @NotNull
    BucketState getState();

    /** Default-argument helper: permits defaults to 1 when its mask bit is set. */
    final class LimiterDefaults {
        /**
         * Whatever permits value arrives is discarded when bit 1 is set. A non-null final argument
         * throws UnsupportedOperationException before tryAcquire is reached.
         */
        public static RateLimitDecision tryAcquire(Limiter limiter, int permits, int mask, Object o) {
            if (o != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: tryAcquire");
            } else {
                if ((mask & 1) != 0) {
                    permits = 1;
                }

                return limiter.tryAcquire(permits);
            }
        }
    }
}
