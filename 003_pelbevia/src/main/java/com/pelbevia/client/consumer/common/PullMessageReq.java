package com.pelbevia.client.consumer.common;

import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.remoting.common.CommonMessage;

/**
 * Wire request (command 2034) built from a PullMessageRequest: the common message fields plus the
 * pull size, start offset, hold time, ack mode and consume model.
 */
public class PullMessageReq extends CommonMessage {
    private int pullNum;
    private int recvBufSize;
    private int queueID;
    private boolean autoCommit;
    /**
     * Seconds here, while PullRequest.suspendTimeout is in milliseconds.
     */
    private int timeout;
    /**
     * Integer form of the consume model, as carried in the request.
     */
    private int consumeModeInt;
    private MessageOffset offset;

    public int getPullNum() {
        return pullNum;
    }

    public void setPullNum(int pullNum) {
        this.pullNum = pullNum;
    }

    public void setRecvBufSize(int recvBufSize) {
        this.recvBufSize = recvBufSize;
    }

    public void setQueueID(int queueID) {
        this.queueID = queueID;
    }

    public boolean isAutoCommit() {
        return autoCommit;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    /**
     * Seconds the broker may hold the pull while it has no message.
     */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getConsumeModeInt() {
        return consumeModeInt;
    }

    public void setConsumeModeInt(int consumeModeInt) {
        this.consumeModeInt = consumeModeInt;
    }

    public MessageOffset getOffset() {
        return offset;
    }

    /**
     * Replaces the whole offset, both the consume-queue offset and the raft entry index.
     */
    public void setOffset(MessageOffset offset) {
        this.offset = offset;
    }
}
