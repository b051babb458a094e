/*
 * Hands out one shared lock object per topic-broker entry, created on first request.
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
            // If another thread inserted first, its object is returned instead, so every caller
            // for equal keys gets the same lock.
            Object prevLock = this.mqLockTable.putIfAbsent(mq, objLock);
            if (prevLock != null) {
                objLock = prevLock;
            }
        }

        return objLock;
    }

}
