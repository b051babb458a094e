/*
 * Lifecycle and asynchronous send contract that TLQHighLevelProducer implements by forwarding each
 * call to its TLQHighLevelProducerImpl.
 */
package com.pelbevia.client.high.producer;

import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;

@Deprecated
public interface ITLQHighLevelProducer {
    void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException;
    void shutdown();
    /**
     * The outcome arrives through sendCallback, which is why send returns nothing.
     */
    void send(Message msg, SendCallback sendCallback) throws TLQClientException, RemotingException, InterruptedException;
}
