/*
 * Declares the producer operations that HtpProducer forwards to its delegate: start and shutdown,
 * single-message sends and batch sends of a Collection. Each send comes in a blocking form that
 * returns a result and a callback form that returns nothing, with variants that add an explicit
 * timeout or a BrokerSelector.
 */
package com.pelbevia.client.htp.producer;

import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.SendBatchCallback;
import com.pelbevia.client.producer.SendBatchResult;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.producer.SendResult;

import java.util.Collection;

public interface IHtpProducer {
    void start() throws HTPException;

    void shutdown();

    /**
     * The timeout is how long shutdown may wait; HtpProducer caps it at 10000.
     */
    void shutdown(long timeout);

    SendResult send(Message msg) throws HTPException;

    SendResult send(Message msg, long timeout) throws HTPException;

    void send(Message msg, SendCallback sendCallback) throws HTPException;

    void send(Message msg, SendCallback sendCallback, long timeout) throws HTPException;

    /**
     * Oneway sends return nothing and take no callback, so the caller gets no result.
     */
    void sendOneway(Message msg) throws HTPException;

    /**
     * Overloads taking a BrokerSelector, and every batch overload, also declare
     * InterruptedException.
     */
    SendResult send(Message msg, BrokerSelector brokerSelector) throws HTPException, InterruptedException;

    SendResult send(Message msg, BrokerSelector brokerSelector, long timeout) throws HTPException, InterruptedException;

    SendBatchResult sendBatch(Collection<Message> messages, BrokerSelector brokerSelector, long timeout) throws HTPException, InterruptedException;

    void send(Message msg, BrokerSelector brokerSelector, SendCallback sendCallback) throws HTPException, InterruptedException;

    void send(Message msg, BrokerSelector brokerSelector, SendCallback sendCallback, long timeout) throws HTPException, InterruptedException;

    void sendBatch(Collection<Message> messages, BrokerSelector brokerSelector, SendBatchCallback sendCallback, long timeout) throws HTPException, InterruptedException;

    /**
     * Batch sends return one SendBatchResult for the whole collection, or report through a
     * SendBatchCallback.
     */
    SendBatchResult sendBatch(Collection<Message> messages) throws HTPException, InterruptedException;

    SendBatchResult sendBatch(Collection<Message> messages, long timeout) throws HTPException, InterruptedException;

    void sendBatch(Collection<Message> messages, SendBatchCallback sendCallback) throws HTPException, InterruptedException;

    void sendBatch(Collection<Message> messages, SendBatchCallback sendCallback, long timeout) throws HTPException, InterruptedException;
}
