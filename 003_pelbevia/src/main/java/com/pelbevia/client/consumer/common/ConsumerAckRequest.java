package com.pelbevia.client.consumer.common;

import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.remoting.common.CommonMessage;

import java.util.List;

/**
 * Wire request (command 2036) built from a ConsumerAck: the common message fields plus the
 * acknowledged offset range and the offset of each message.
 */
public class ConsumerAckRequest extends CommonMessage {
    private int queueID;
    private long minConsumeQueueOffset;
    private long maxConsumeQueueOffset;
    private long consumeHistoryOffset;
    /**
     * Nothing here keeps this equal to the size of offset. An ack of 3 can travel with five
     * offsets.
     */
    private int ackNum;
    private List<MessageOffset> offset;

    public void setQueueID(int queueID) {
        this.queueID = queueID;
    }

    public void setMinConsumeQueueOffset(long minConsumeQueueOffset) {
        this.minConsumeQueueOffset = minConsumeQueueOffset;
    }

    public void setMaxConsumeQueueOffset(long maxConsumeQueueOffset) {
        this.maxConsumeQueueOffset = maxConsumeQueueOffset;
    }

    public void setConsumeHistoryOffset(long consumeHistoryOffset) {
        this.consumeHistoryOffset = consumeHistoryOffset;
    }

    public void setAckNum(int ackNum) {
        this.ackNum = ackNum;
    }

    /**
     * The encoder sends one ack entry per offset in this list.
     */
    public List<MessageOffset> getOffset() {
        return offset;
    }

    /**
     * Keeps the caller's list rather than a copy, so changes made before encoding are sent.
     */
    public void setOffset(List<MessageOffset> offset) {
        this.offset = offset;
    }
}
