package com.pelbevia.client.high.batch;

import com.pelbevia.client.high.producer.TLQHighLevelProducer;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.SendCallback;

import java.util.List;
import java.util.Map;

/**
 * Adds the operations a producer uses to fill a batch, send it and dispatch each message's
 * callback.
 */
public interface BatchMessageContainerBase extends BatchMessageContainer {

    // add message to the batch container and set the callback
    boolean add(Message msg, SendCallback callback);

    // check the given message is fit to add into batch container
    boolean haveEnoughSpace(Message msg);

    // get the batched messages to send out
    List<Message> getSendMessages();

    // return all the individual callback of the messages;
    Map<String, SendCallback> getSendCallbackMap();

    /**
     * Gives the container the producer it batches for.
     */
    public void setProducer(TLQHighLevelProducer producer);
}
