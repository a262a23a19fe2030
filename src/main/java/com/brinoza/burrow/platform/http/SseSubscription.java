/*
 * Exposes a channel of incoming SseEvent values, a list of frames, and close for ending the
 * subscription.
 */
package com.brinoza.burrow.platform.http;

import java.util.List;

import kotlinx.coroutines.channels.ReceiveChannel;

import org.jetbrains.annotations.NotNull;

public interface SseSubscription {
    @NotNull
    ReceiveChannel<SseEvent> getChannel();

    @NotNull
    List<SseEvent> getFrames();

    void close();
}
