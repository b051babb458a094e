package com.pelbevia.client.consumer.common;

import com.pelbevia.client.remoting.common.CommonMessage;

/**
 * Request that carries a rollback timestamp as an int, alongside the fields it inherits from
 * CommonMessage.
 */
public class RollbackByTimeRequest extends CommonMessage{

    private int rollbackTimeStamp;

    public int getRollbackTimeStamp() {
        return rollbackTimeStamp;
    }

    public void setRollbackTimeStamp(int rollbackTimeStamp) {
        this.rollbackTimeStamp = rollbackTimeStamp;
    }
}
