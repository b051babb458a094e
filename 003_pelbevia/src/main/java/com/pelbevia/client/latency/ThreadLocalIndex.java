/*
 * Keeps a separate counter for each thread so round-robin style indexes can be handed out without
 * shared locking. Each thread starts at a random non-negative value on its first call and then
 * counts up by one per call.
 */
package com.pelbevia.client.latency;

import java.util.Random;

/**
 * 线程安全的自增计算类,封装了ThreadLocal对象
 */
public class ThreadLocalIndex {
    private final ThreadLocal<Integer> threadLocalIndex = new ThreadLocal<Integer>();
    private final Random random = new Random();

    /**
     * Get and increment int.
     *
     * @return the int
     */
    public int getAndIncrement() {
        Integer index = this.threadLocalIndex.get();
        if (null == index) {
            index = Math.abs(random.nextInt());
            this.threadLocalIndex.set(index);
        }

        // Stores the incremented value, so the first call returns seed plus one: a seed of 7 gives
        // 8, and the next call gives 9.
        this.threadLocalIndex.set(++index);//直接更改了ThreadLocal值
        return Math.abs(index.intValue());
    }

    @Override
    public String toString() {
        return "ThreadLocalIndex{"
                + "threadLocalIndex=" + threadLocalIndex.get()
                + '}';
    }
}
