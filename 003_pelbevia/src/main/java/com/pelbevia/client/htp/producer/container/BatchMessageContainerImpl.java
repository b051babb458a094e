/*
 * Gathers messages for one batch in the order they arrive, with each message's ResultFuture keyed
 * by message id. addMsg stamps the communication mode on the message, raises the count and byte
 * size kept by AbstractBatchMessageContainer, and returns true once either limit passed to
 * setProducer is reached. Until setProducer is called both limits are 0, so the first add already
 * reports full. clear starts a new batch.
 */
package com.pelbevia.client.htp.producer.container;

import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.utils.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 容器实现类
 */
public class BatchMessageContainerImpl extends AbstractBatchMessageContainer {
    private List<Message> messages = new ArrayList<Message>();
    /**
     * A duplicate message id replaces the earlier future, while both messages stay in the list.
     */
    private ConcurrentMap<String, ResultFuture> sendResultFutureMap = new ConcurrentHashMap<String, ResultFuture>(256);

    /**
     * Instantiates a new Batch message container.
     */
    public BatchMessageContainerImpl() {
    }

    @Override
    public boolean addMsg(Message msg, ResultFuture resultFuture, CommunicationMode communicationMode) {
        ++numMessagesInBatch;
        int messageSize = MessageUtil.getMessageSize(msg);
        currentBatchSizeBytes += messageSize;
        msg.setCommunicationMode(communicationMode);
        messages.add(msg);
        sendResultFutureMap.put(msg.getMsgId(), resultFuture);
        // With limits of 10 messages and 1024 bytes, messages of 400, 400 and 300 bytes bring the
        // batch to 3 messages and 1100 bytes. 1100 >= 1024, so this returns true even though the
        // count limit is far off.
        return isBatchFull();
    }

    @Override
    public List<Message> getSendMessages() {
        return this.messages;
    }

    @Override
    public Map<String, ResultFuture> getSendResultFutureMap() {
        return sendResultFutureMap;
    }

    @Override
    public void clear() {
        this.messages = new ArrayList<Message>();
        // The new map takes the default capacity, not the 256 the field starts with. Collections
        // returned before clear keep the batch that was taken.
        this.sendResultFutureMap = new ConcurrentHashMap<String, ResultFuture>();
        this.numMessagesInBatch = 0;
        this.currentBatchSizeBytes = 0;
    }

    @Override
    public boolean isEmpty() {
        return this.messages.isEmpty();
    }
}
