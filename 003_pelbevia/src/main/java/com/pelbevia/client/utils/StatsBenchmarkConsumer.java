/*
 * Tracks a running count of received messages that callers update through the exposed AtomicLong.
 * createSnapshot pairs the current time in milliseconds with the count read at that moment.
 */
package com.pelbevia.client.utils;

import java.util.concurrent.atomic.AtomicLong;

public class StatsBenchmarkConsumer {
    private final AtomicLong receiveMessageTotalCount = new AtomicLong(0L);

    public Long[] createSnapshot() {
        Long[] snap = {
                System.currentTimeMillis(),
                this.receiveMessageTotalCount.get(),
        };

        return snap;
    }

    public AtomicLong getReceiveMessageTotalCount() {
        return receiveMessageTotalCount;
    }
}
