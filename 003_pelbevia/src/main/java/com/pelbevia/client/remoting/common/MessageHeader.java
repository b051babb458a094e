/*
 * Holds per-message header values as a mutable bean, covering timing and retry values, compression
 * and encryption settings, delivery flags, naming fields and the queue position. Every setter
 * stores its argument unchanged and nothing checks one field against another, so callers must keep
 * related fields consistent themselves.
 */
package com.pelbevia.client.remoting.common;

public class MessageHeader {
    /**
     * bitFlag is a plain int; this class reads no individual bits from it.
     */
    private int bitFlag;
    private int expiry;
    /**
     * time, expiry and delayTime are ints, and this class applies no units or conversions to them.
     */
    private int time;
    private int delayTime;
    /**
     * rolltimes and modetype keep their lower-case spelling in accessors such as getRolltimes and
     * getModetype.
     */
    private int rolltimes;
    private int modetype;
    /**
     * compressType, srcSize and compressSize are independent; setting compressType does not update
     * either size.
     */
    private int compressType;
    private int srcSize;
    private int compressSize;
    /**
     * encryptType and encryptKey are set separately, and nothing requires a key when a type is
     * set.
     */
    private int encryptType;
    private String encryptKey;
    private int transferFlag;
    /**
     * priority, persistence, transferFlag and proofIndex accept any int, and their setters do no
     * range checks.
     */
    private int priority;
    private int persistence;
    private String topicName;
    private String srcNode;
    private String msgID;
    private int proofIndex;
    /**
     * consumeQueueOffset is the only long; every other numeric field here is an int.
     */
    private long consumeQueueOffset;
    /**
     * The explicit 0 equals Java's default for int, so a header built without calling setQueueID
     * reports queue 0.
     */
    private int queueID = 0;
    /**
     * domain is declared last, but its accessors come first in the class.
     */
    private String domain;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getBitFlag() {
        return bitFlag;
    }

    public void setBitFlag(int bitFlag) {
        this.bitFlag = bitFlag;
    }

    public int getExpiry() {
        return expiry;
    }

    public void setExpiry(int expiry) {
        this.expiry = expiry;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    public int getRolltimes() {
        return rolltimes;
    }

    public void setRolltimes(int rolltimes) {
        this.rolltimes = rolltimes;
    }

    public int getModetype() {
        return modetype;
    }

    public void setModetype(int modetype) {
        this.modetype = modetype;
    }

    public int getCompressType() {
        return compressType;
    }

    public void setCompressType(int compressType) {
        this.compressType = compressType;
    }

    public int getSrcSize() {
        return srcSize;
    }

    public void setSrcSize(int srcSize) {
        this.srcSize = srcSize;
    }

    public int getCompressSize() {
        return compressSize;
    }

    public void setCompressSize(int compressSize) {
        this.compressSize = compressSize;
    }

    public int getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    public int getTransferFlag() {
        return transferFlag;
    }

    public void setTransferFlag(int transferFlag) {
        this.transferFlag = transferFlag;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPersistence() {
        return persistence;
    }

    public void setPersistence(int persistence) {
        this.persistence = persistence;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getSrcNode() {
        return srcNode;
    }

    public void setSrcNode(String srcNode) {
        this.srcNode = srcNode;
    }

    public String getMsgID() {
        return msgID;
    }

    public void setMsgID(String msgID) {
        this.msgID = msgID;
    }

    public int getProofIndex() {
        return proofIndex;
    }

    public void setProofIndex(int proofIndex) {
        this.proofIndex = proofIndex;
    }

    public long getConsumeQueueOffset() {
        return consumeQueueOffset;
    }

    public void setConsumeQueueOffset(long consumeQueueOffset) {
        this.consumeQueueOffset = consumeQueueOffset;
    }

    public int getQueueID() {
        return queueID;
    }

    public void setQueueID(int queueID) {
        this.queueID = queueID;
    }

    @Override
    public String toString() {
        // Lists all 21 fields in declaration order. The five string fields are wrapped in single
        // quotes, so an unset one prints as 'null'.
        return "MessageHeader{" +
                "bitFlag=" + bitFlag +
                ", expiry=" + expiry +
                ", time=" + time +
                ", delayTime=" + delayTime +
                ", rolltimes=" + rolltimes +
                ", modetype=" + modetype +
                ", compressType=" + compressType +
                ", srcSize=" + srcSize +
                ", compressSize=" + compressSize +
                ", encryptType=" + encryptType +
                ", encryptKey='" + encryptKey + '\'' +
                ", transferFlag=" + transferFlag +
                ", priority=" + priority +
                ", persistence=" + persistence +
                ", topicName='" + topicName + '\'' +
                ", srcNode='" + srcNode + '\'' +
                ", msgID='" + msgID + '\'' +
                ", proofIndex=" + proofIndex +
                ", consumeQueueOffset=" + consumeQueueOffset +
                ", queueID=" + queueID +
                ", domain='" + domain + '\'' +
                '}';
    }
}
