/*
 * Immutable pair of allowed and rejected counts with derived total and reject rate, plus
 * value-style copy, equality, hash and text.
 */
package com.brinoza.ratelimit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Counts of allowed and rejected decisions.
 */
public final class PolicyMetrics {
    private final long allowed;
    private final long rejected;

    public PolicyMetrics(long allowed, long rejected) {
        this.allowed = allowed;
        this.rejected = rejected;
    }

    public final long getAllowed() { return allowed; }
    public final long getRejected() { return rejected; }
    public final long getTotal() { return allowed + rejected; }
    /**
     * Divides only when the total is positive, so an empty record reports 0.0 instead of NaN; e.g.
     * 3 allowed and 1 rejected give 0.25.
     */
    public final double getRejectRate() { return getTotal() > 0L ? (double) rejected / getTotal() : 0.0D; }

    /**
     * Returns the same value as getAllowed; both accessor pairs read the same fields.
     */
    public final long getAllowedCount() {
        return this.allowed;
    }

    public final long getRejectedCount() {
        return this.rejected;
    }

    @NotNull
    public final PolicyMetrics copy(long allowed, long rejected) {
        return new PolicyMetrics(allowed, rejected);
    }

    /** Copy with defaults: fields whose mask bit is set keep this instance's value. */
    public static PolicyMetrics copy(PolicyMetrics metrics, long allowed, long rejected, int mask, Object o) {
        // Mask bit 1 swaps the passed allowed for the source's value and bit 2 does the same for
        // rejected; e.g. mask 1 yields the source's allowed with a new rejected count.
        if ((mask & 1) != 0) {
            allowed = metrics.allowed;
        }

        if ((mask & 2) != 0) {
            rejected = metrics.rejected;
        }

        return metrics.copy(allowed, rejected);
    }

    @Override
    @NotNull
    public String toString() {
        return "PolicyMetrics(allowed=" + this.allowed + ", rejected=" + this.rejected + ")";
    }

    @Override
    public int hashCode() {
        // Combines the counts as 31*hash(allowed)+hash(rejected), consistent with equals, which
        // compares both fields.
        int result = Long.hashCode(this.allowed);
        return result * 31 + Long.hashCode(this.rejected);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this != other) {
            if (!(other instanceof PolicyMetrics)) {
                return false;
            }

            PolicyMetrics that = (PolicyMetrics) other;
            if (this.allowed != that.allowed) {
                return false;
            }

            return this.rejected == that.rejected;
        } else {
            return true;
        }
    }
}
