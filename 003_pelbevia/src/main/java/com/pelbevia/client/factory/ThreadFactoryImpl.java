package com.pelbevia.client.factory;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Names the threads it makes after a prefix and a running number, e.g. "AsyncPullExecutor_1".
 */
public class ThreadFactoryImpl implements ThreadFactory {
    /**
     * Incremented before use, so the first thread gets suffix 1.
     */
    private final AtomicLong threadIndex = new AtomicLong(0);
    private final String threadNamePrefix;

    public ThreadFactoryImpl(final String threadNamePrefix) {
        this.threadNamePrefix = threadNamePrefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        // No separator is added; the prefix must end with its own, e.g. "_".
        return new Thread(r, threadNamePrefix + this.threadIndex.incrementAndGet());
    }
}
