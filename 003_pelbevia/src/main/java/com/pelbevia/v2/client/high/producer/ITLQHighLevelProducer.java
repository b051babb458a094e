package com.pelbevia.v2.client.high.producer;

import com.pelbevia.v2.client.exception.TLQClientException;
import com.pelbevia.v2.client.message.Message;
import com.pelbevia.v2.client.producer.SendCallback;
import com.pelbevia.v2.client.remoting.exception.RemotingConnectException;
import com.pelbevia.v2.client.remoting.exception.RemotingException;
import com.pelbevia.v2.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.v2.client.remoting.exception.RemotingTimeoutException;

/**
 * Producer contract: start before sending, and send reports each result through the given
 * callback.
 */
@Deprecated
public interface ITLQHighLevelProducer {
    void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException;
    void shutdown();
    void send(Message msg, SendCallback sendCallback) throws TLQClientException, RemotingException, InterruptedException;
}
