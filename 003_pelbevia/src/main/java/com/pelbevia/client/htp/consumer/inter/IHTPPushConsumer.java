/*
 * Declares the push-style consumer contract: messages reach a registered MessageListener instead
 * of being pulled, delivery can be suspended and resumed, and each Message can be acknowledged or
 * unacknowledged.
 */
package com.pelbevia.client.htp.consumer.inter;

import com.pelbevia.client.consumer.listener.MessageListener;
import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.message.Message;

public interface IHTPPushConsumer {
    void start() throws HTPException;

    void shutdown();

    void shutdown(long timeout);

    void subscribe(String tClientTopic) throws HTPException;

    void subscribe(String tClientTopic, String tClientTopicFilter) throws HTPException;

    void unsubscribe(String tClientTopic);

    /**
     * 注册Push Consumer的Callback
     */
    void registerMessageListener(MessageListener messageListener);

    void acknowledge(Message message) throws HTPException;

    void unacknowledge(Message message) throws HTPException;

    /**
     * 暂停push函数
     */
    void suspend();

    /**
     * 恢复push函数
     */
    void resume();

}
