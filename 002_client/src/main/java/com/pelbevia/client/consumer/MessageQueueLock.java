/*
 * Hands out one shared monitor object per TopicBrokerInfo, so code can synchronize on a single
 * queue.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.producer.TopicBrokerInfo;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MessageQueueLock {
    private ConcurrentMap<TopicBrokerInfo, Object> mqLockTable = new ConcurrentHashMap<TopicBrokerInfo, Object>();

    public Object fetchLockObject(final TopicBrokerInfo mq) {
        Object objLock = this.mqLockTable.get(mq);
        if (null == objLock) {
            objLock = new Object();
            // If two threads both miss the get, putIfAbsent keeps only the first object and the
            // other adopts prevLock, so both callers share one monitor; entries are never removed.
            Object prevLock = this.mqLockTable.putIfAbsent(mq, objLock);
            if (prevLock != null) {
                objLock = prevLock;
            }
        }

        return objLock;
    }
}
