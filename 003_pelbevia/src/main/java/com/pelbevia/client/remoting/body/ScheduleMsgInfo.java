/*
 * Holds one scheduled message as a plain mutable bean with a payload, a tag, an id, the topic and
 * namespace it came from, and two timestamps. Every setter stores its argument unchanged and every
 * getter returns the stored value, so callers fill it field by field and read it back with no
 * checks in between.
 */
package com.pelbevia.client.remoting.body;

import java.util.Arrays;

public class ScheduleMsgInfo {
    /**
     * The getter and setter pass the array reference itself rather than a copy, so later edits to
     * the caller's array show up here.
     */
    private byte[] body;
    private String tag;
    private String msgId;
    private String sourceTopic;
    private String sourceNamespace;
    /**
     * Both times are longs that read 0 until set, and nothing checks their order against each
     * other.
     */
    private long sendTime;
    private long deliveryTime;

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getSourceTopic() {
        return sourceTopic;
    }

    public void setSourceTopic(String sourceTopic) {
        this.sourceTopic = sourceTopic;
    }

    public String getSourceNamespace() {
        return sourceNamespace;
    }

    public void setSourceNamespace(String sourceNamespace) {
        this.sourceNamespace = sourceNamespace;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public long getDeliveryTime() {
        return deliveryTime;
    }

    public void setDeliveryTime(long deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    @Override
    public String toString() {
        // Arrays.toString renders the body as signed byte values, so bytes 65 and 66 print as
        // "[65, 66]", and a null body prints as null.
        return "ScheduleMsgInfo{" +
                "body=" + Arrays.toString(body) +
                ", tag='" + tag + '\'' +
                ", msgId='" + msgId + '\'' +
                ", sourceTopic='" + sourceTopic + '\'' +
                ", sourceNamespace='" + sourceNamespace + '\'' +
                ", sendTime=" + sendTime +
                ", deliveryTime=" + deliveryTime +
                '}';
    }
}
