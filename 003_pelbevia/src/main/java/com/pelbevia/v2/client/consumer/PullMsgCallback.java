package com.pelbevia.v2.client.consumer;

import com.pelbevia.v2.client.message.Message;

/**
 * Receives one pulled message on success, or the throwable on failure.
 */
public interface PullMsgCallback {

    void onSuccess(Message msg);


    void onException(Throwable e);
}
