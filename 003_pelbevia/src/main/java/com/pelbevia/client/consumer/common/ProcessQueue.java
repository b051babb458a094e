package com.pelbevia.client.consumer.common;

import com.pelbevia.client.message.MessageExt;

import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The messages pulled from one queue and not yet consumed, keyed by consume-queue offset. The pull
 * loop reads its count, size and offset span for flow control; the consume service removes the
 * messages it has finished with. A dropped queue is no longer pulled.
 */
public class ProcessQueue {
    /**
     * Within this class, count and size change only while the write lock is held, in step with the
     * map.
     */
    private final ReadWriteLock lockTreeMap = new ReentrantReadWriteLock();
    private final TreeMap<Long, MessageExt> msgTreeMap = new TreeMap<Long, MessageExt>();
    private final AtomicLong msgCount = new AtomicLong();
    /**
     * Total body bytes of the cached messages.
     */
    private final AtomicLong msgSize = new AtomicLong();
    /**
     * Volatile, so a drop set on one thread is seen by the pull loop on its next check without
     * taking the lock.
     */
    private volatile boolean dropped = false;
    private volatile boolean locked = false;

    /**
     * Caches the messages. A message whose offset is already cached replaces the earlier one and is
     * not counted twice. Returns true when nothing was waiting before this batch, so the batch can
     * be handed on at once.
     */
    public boolean putMessage(final List<MessageExt> msgs) {
        this.lockTreeMap.writeLock().lock();
        try {
            // Read before the batch goes in, so an empty msgs list on an empty cache still returns
            // true.
            boolean dispatchToConsume = this.msgTreeMap.isEmpty();
            for (MessageExt msg : msgs) {
                MessageExt old = this.msgTreeMap.put(msg.getConsumeQueueOffset(), msg);
                if (null == old) {
                    this.msgCount.incrementAndGet();
                    this.msgSize.addAndGet(bodySize(msg));
                } else {
                    // A replaced offset keeps the count and moves the size by the difference. For
                    // example, a 300-byte body replacing a 500-byte one subtracts 200.
                    this.msgSize.addAndGet(bodySize(msg) - bodySize(old));
                }
            }
            return dispatchToConsume;
        } finally {
            this.lockTreeMap.writeLock().unlock();
        }
    }

    /**
     * Drops consumed messages from the cache; offsets not cached are ignored.
     */
    public void removeMessage(final List<MessageExt> msgs) {
        this.lockTreeMap.writeLock().lock();
        try {
            for (MessageExt msg : msgs) {
                MessageExt prev = this.msgTreeMap.remove(msg.getConsumeQueueOffset());
                if (prev != null) {
                    this.msgCount.decrementAndGet();
                    this.msgSize.addAndGet(-bodySize(prev));
                }
            }
        } finally {
            this.lockTreeMap.writeLock().unlock();
        }
    }

    /**
     * Distance between the lowest and highest cached offset; 0 when nothing is cached.
     */
    public long getMaxSpan() {
        this.lockTreeMap.readLock().lock();
        try {
            if (this.msgTreeMap.isEmpty()) {
                return 0;
            }
            // For example, cached offsets 10, 11 and 40 give a span of 30, however few messages
            // lie between them.
            return this.msgTreeMap.lastKey() - this.msgTreeMap.firstKey();
        } finally {
            this.lockTreeMap.readLock().unlock();
        }
    }

    /**
     * True while pulled messages are still waiting for, or in, consumption.
     */
    public boolean hasTempMessage() {
        this.lockTreeMap.readLock().lock();
        try {
            return !this.msgTreeMap.isEmpty();
        } finally {
            this.lockTreeMap.readLock().unlock();
        }
    }

    /**
     * A null body counts as 0 bytes, so messages without a body never change the size total.
     */
    private static long bodySize(MessageExt msg) {
        return msg.getBody() == null ? 0 : msg.getBody().length;
    }

    /**
     * Returns the live map, not a copy. Changes made through it bypass the lock and are not
     * reflected in count or size.
     */
    public TreeMap<Long, MessageExt> getMsgTreeMap() {
        return msgTreeMap;
    }

    public AtomicLong getMsgCount() {
        return msgCount;
    }

    public AtomicLong getMsgSize() {
        return msgSize;
    }

    public boolean isDropped() {
        return dropped;
    }

    public void setDropped(boolean dropped) {
        this.dropped = dropped;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
