/*
 * Declares the producer contract for the gateway client, with start and shutdown wrapped around
 * the send methods. Each kind of send comes as overloads with and without an explicit timeout. The
 * forms that return a value give back a SendResult or SendBatchResult. The callback forms return
 * void and hand the outcome to a SendCallback or SendBatchCallback.
 */
package com.pelbevia.v2.client.htp.producer;

import com.pelbevia.v2.client.common.BrokerSelector;
import com.pelbevia.v2.client.exception.HTPException;
import com.pelbevia.v2.client.message.Message;
import com.pelbevia.v2.client.producer.SendBatchCallback;
import com.pelbevia.v2.client.producer.SendBatchResult;
import com.pelbevia.v2.client.producer.SendCallback;
import com.pelbevia.v2.client.producer.SendResult;

import java.util.Collection;

/**
 * HttpGateway 生产者接口
 */

public interface IHtpProducer {
    void start() throws HTPException;

    void shutdown();

    void shutdown(long timeout);

    SendResult send(Message msg) throws HTPException;

    SendResult send(Message msg, long timeout) throws HTPException;

    void send(Message msg, SendCallback sendCallback) throws HTPException;

    void send(Message msg, SendCallback sendCallback, long timeout) throws HTPException;

    /**
     * Takes neither a timeout nor a callback and returns nothing, so the caller learns of a
     * failure only through a thrown HTPException.
     */
    void sendOneway(Message msg) throws HTPException;

    /**
     * Only the BrokerSelector and batch forms also declare InterruptedException, so callers of
     * these must handle interruption.
     */
    SendResult send(Message msg, BrokerSelector brokerSelector) throws HTPException, InterruptedException;

    SendResult send(Message msg, BrokerSelector brokerSelector, long timeout) throws HTPException, InterruptedException;

    void sendBatch(Collection<Message> msgs, BrokerSelector brokerSelector, SendBatchCallback sendBatchCallback, long timeout) throws HTPException, InterruptedException;

    SendBatchResult sendBatch(Collection<Message> msgs) throws HTPException, InterruptedException;

    SendBatchResult sendBatch(Collection<Message> msgs, long timeout) throws HTPException, InterruptedException;

    void sendBatch(Collection<Message> msgs, SendBatchCallback sendBatchCallback) throws HTPException, InterruptedException;

    void sendBatch(Collection<Message> msgs, SendBatchCallback sendBatchCallback, long timeout) throws HTPException, InterruptedException;
}
