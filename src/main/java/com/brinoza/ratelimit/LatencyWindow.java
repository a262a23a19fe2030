/*
 * Keeps the latest latency samples in a ring buffer and reports percentiles over them; both
 * operations hold one lock.
 */
package com.brinoza.ratelimit;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

/** Fixed-size window of latency samples; thread-safe. */
final class LatencyWindow {
    private final int capacity;
    @NotNull
    private final long[] samples;
    private int nextIndex;
    private int count;
    @NotNull
    private final Object lock;

    public LatencyWindow(int capacity) {
        this.capacity = capacity;
        this.samples = new long[this.capacity];
        this.lock = new Object();
    }

    public final void record(long latencyMs) {
        synchronized (this.lock) {
            this.samples[this.nextIndex] = latencyMs;
            // Wraps to slot zero, so once full each new sample overwrites the oldest; capacity
            // must be positive for this modulo.
            this.nextIndex = (this.nextIndex + 1) % this.capacity;
            if (this.count < this.capacity) {
                ++this.count;
            }
        }
    }

    public final long percentile(int pct) {
        synchronized (this.lock) {
            // Sorts a copy of the filled slots and takes index floor(pct/100*(count-1)); e.g.
            // count 5, pct 90 gives index 3. An empty window yields 0.
            return this.count == 0 ? 0L : CollectionsKt.sorted(ArraysKt.take(this.samples, this.count)).get((int) (pct / 100.0 * (this.count - 1)));
        }
    }
}
