/*
 * Keeps the messages of one batch in the order they arrive, plus each message's callback keyed by
 * message id. add raises the inherited message count and byte size, then returns the inherited
 * batch-full check. clear starts a new empty batch.
 */
package com.pelbevia.client.high.batch;

import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.utils.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 成员申明为List<Message>
 */
public class BatchMessageContainerImpl extends AbstractBatchMessageContainer{
    // 具体消息集合， 及其对应的sendcallback 的集合
    private List<Message> messages = new ArrayList<Message>();
    private Map<String, SendCallback > sendCallbackMap = new HashMap<String, SendCallback >();

    @Override
    public boolean add(Message msg, SendCallback callback) {
        numMessagesInBatch++;
        int messageSize = MessageUtil.getMessageSize(msg);
        currentBatchSizeBytes += messageSize;

        messages.add(msg);

        // A second message with the same id replaces the earlier callback while both messages stay
        // in the list, so the map can hold fewer entries than the list.
        sendCallbackMap.put(msg.getMsgId(), callback);

        return isBatchFull();
    }
    // 具体的api实现
    @Override
    public List<Message> getSendMessages() {
        // Returns the live list, not a copy.
        return messages;
    }
    // 具体的api实现
    @Override
    public Map<String, SendCallback> getSendCallbackMap() {
        return sendCallbackMap;
    }

    // 具体的api实现
    @Override
    public void clear() {
        // New collections are made instead of emptying the old ones, so a list or map handed out
        // before clear still holds the batch that was taken.
        messages = new ArrayList<Message>();
        sendCallbackMap = new HashMap<String, SendCallback>();

        numMessagesInBatch = 0;
        currentBatchSizeBytes = 0;
    }
    // 具体api实现
    @Override
    public boolean isEmpty() {
        return messages.isEmpty();
    }
}
