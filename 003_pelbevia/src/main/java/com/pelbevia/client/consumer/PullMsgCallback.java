/*
 * Receives either a pulled Message through onSuccess or the failure through onException.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.message.Message;

public interface PullMsgCallback {

    void onSuccess(Message msg);


    void onException(Throwable e);
}
