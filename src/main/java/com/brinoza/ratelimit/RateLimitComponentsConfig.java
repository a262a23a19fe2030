/*
 * Mutable holder of rate-limit settings with defaults, read and changed through plain getters and
 * setters; no setter checks its value.
 */
package com.brinoza.ratelimit;

public final class RateLimitComponentsConfig {
    /**
     * windowMs defaults to 300,000 ms, five minutes, and cleanupIntervalMs to 60,000 ms, one
     * minute.
     */
    private long windowMs = 300_000L;
    private long cleanupIntervalMs = 60_000L;
    /**
     * maxKeys and maxRequests are ints, defaulting to 100,000 and 1,000.
     */
    private int maxKeys = 100_000;
    private int maxRequests = 1_000;
    private boolean enabled = true;
    /**
     * trustProxy starts false, Java's default for an unassigned boolean field, while enabled
     * starts true.
     */
    private boolean trustProxy;
    /**
     * Delay defaults are 100 ms, 500 ms and 2,000 ms for min, step and max; every Ms field holds
     * milliseconds as a long.
     */
    private long minDelayMs = 100L;
    private long delayStepMs = 500L;
    private long maxDelayMs = 2_000L;

    public long getWindowMs() { return windowMs; }
    public void setWindowMs(long windowMs) { this.windowMs = windowMs; }

    public long getCleanupIntervalMs() { return cleanupIntervalMs; }
    public void setCleanupIntervalMs(long cleanupIntervalMs) { this.cleanupIntervalMs = cleanupIntervalMs; }

    public int getMaxKeys() { return maxKeys; }
    public void setMaxKeys(int maxKeys) { this.maxKeys = maxKeys; }

    public int getMaxRequests() { return maxRequests; }
    public void setMaxRequests(int maxRequests) { this.maxRequests = maxRequests; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isTrustProxy() { return trustProxy; }
    public void setTrustProxy(boolean trustProxy) { this.trustProxy = trustProxy; }

    public long getMinDelayMs() { return minDelayMs; }
    public void setMinDelayMs(long minDelayMs) { this.minDelayMs = minDelayMs; }

    public long getDelayStepMs() { return delayStepMs; }
    public void setDelayStepMs(long delayStepMs) { this.delayStepMs = delayStepMs; }

    public long getMaxDelayMs() { return maxDelayMs; }
    public void setMaxDelayMs(long maxDelayMs) { this.maxDelayMs = maxDelayMs; }
}
