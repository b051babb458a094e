/*
 * Declares the pull-style consumer contract: lifecycle, topic subscription, pulling one message or
 * a batch capped by maxNums, blocking or through a PullCallback, acknowledging or rejecting what
 * was pulled, and pulling at an explicit offset.
 */
package com.pelbevia.client.htp.consumer.inter;

import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.message.Message;

public interface IHTPPullConsumer {
    void start() throws HTPException;

    void shutdown();

    void shutdown(long timeout);

    void subscribe(String topic) throws HTPException;

    void subscribe(String topic, String subExpression) throws HTPException;

    /**
     * Returns a single Message; the other blocking overloads return a PullResult.
     */
    Message pull() throws HTPException;

    PullResult pull(int maxNums) throws HTPException;

    PullResult pull(int maxNums, long timeout) throws HTPException;

    void pull(PullCallback callback) throws HTPException;

    void pull(int maxNums, PullCallback callback) throws HTPException;

    void pull(int maxNums, long timeout, PullCallback callback) throws HTPException;

    /**
     * Acknowledge and unacknowledge accept either a whole PullResult or one Message.
     */
    void acknowledge(PullResult pullResult) throws HTPException;

    void acknowledge(Message message) throws HTPException;

    void unacknowledge(PullResult pullResult) throws HTPException;

    void unacknowledge(Message message) throws HTPException;

    void unsubscribe(String topic);

    /**
     * Unlike pull, the caller supplies the offset and a BrokerSelector naming where to read from.
     */
    PullResult pullMessage(BrokerSelector brokerSelector, long offset, int maxNums) throws HTPException;

    PullResult pullMessage(BrokerSelector brokerSelector, long offset, int maxNums, long timeout) throws HTPException;

    void pullMessage(BrokerSelector brokerSelector, long offset, int maxNums, PullCallback callback)
            throws HTPException;

    void pullMessage(BrokerSelector brokerSelector, long offset, int maxNums, PullCallback callback, long timeout)
            throws HTPException;
}
