/*
 * Holds the outcome of one pull: a PullStatus plus, when something came back, the message header,
 * attribute map, file metadata, payload bytes and three consume-queue offsets. The one-argument
 * constructor sets only the status and leaves every reference field null and every numeric field
 * 0, which suits results with no payload. The full constructor fills all fourteen fields. Every
 * field is a plain mutable field with its own getter and setter and no synchronization, so a
 * result shared across threads needs outside coordination. Nothing is validated or copied on the
 * way in.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.remoting.common.MessageHeader;

import java.util.Map;

public class PullFileResult {

    private PullStatus pullStatus;
    private MessageHeader msgHeader;
    /**
     * Kept by reference, so later changes the caller makes to this map show through getMsgAttr.
     */
    private Map<String, String> msgAttr;
    private int fileAttr;
    private String hash;
    private String fileName;
    private long realFileSize;
    private long originalSize;
    private long fileId;
    private String msgId;
    /**
     * Stored and returned as the same array reference, so changing the array after construction or
     * after getData changes what this result holds.
     */
    private byte[] data;
    private long minConsumeQueueOffset;
    private long maxConsumeQueueOffset;
    private long consumeHistoryOffset;

    public PullFileResult(PullStatus pullStatus) {
        this.pullStatus = pullStatus;
    }

    /**
     * Arguments follow the field order. The three trailing longs are min, max, then history
     * offset, and swapping two of them still compiles because they share a type.
     */
    public PullFileResult(PullStatus pullStatus, MessageHeader msgHeader, Map<String, String> msgAttr,
            int fileAttr, String hash, String fileName, long realFileSize, long originalSize, long fileId,
            String msgId, byte[] data, long minConsumeQueueOffset, long maxConsumeQueueOffset,
            long consumeHistoryOffset) {
        // Assigns in declaration order with no checks, so null header, map, strings or data are
        // accepted as given.
        this.pullStatus = pullStatus;
        this.msgHeader = msgHeader;
        this.msgAttr = msgAttr;
        this.fileAttr = fileAttr;
        this.hash = hash;
        this.fileName = fileName;
        this.realFileSize = realFileSize;
        this.originalSize = originalSize;
        this.fileId = fileId;
        this.msgId = msgId;
        this.data = data;
        this.minConsumeQueueOffset = minConsumeQueueOffset;
        this.maxConsumeQueueOffset = maxConsumeQueueOffset;
        this.consumeHistoryOffset = consumeHistoryOffset;
    }


    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public PullStatus getPullStatus() {
        return pullStatus;
    }

    public void setPullStatus(PullStatus pullStatus) {
        this.pullStatus = pullStatus;
    }

    public int getFileAttr() {
        return fileAttr;
    }

    public void setFileAttr(int fileAttr) {
        this.fileAttr = fileAttr;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getRealFileSize() {
        return realFileSize;
    }

    public void setRealFileSize(long realFileSize) {
        this.realFileSize = realFileSize;
    }

    public long getOriginalSize() {
        return originalSize;
    }

    public void setOriginalSize(long originalSize) {
        this.originalSize = originalSize;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public MessageHeader getMsgHeader() {
        return msgHeader;
    }

    public void setMsgHeader(MessageHeader msgHeader) {
        this.msgHeader = msgHeader;
    }

    public Map<String, String> getMsgAttr() {
        return msgAttr;
    }

    public void setMsgAttr(Map<String, String> msgAttr) {
        this.msgAttr = msgAttr;
    }

    public long getMinConsumeQueueOffset() {
        return minConsumeQueueOffset;
    }

    public void setMinConsumeQueueOffset(long minConsumeQueueOffset) {
        this.minConsumeQueueOffset = minConsumeQueueOffset;
    }

    public long getMaxConsumeQueueOffset() {
        return maxConsumeQueueOffset;
    }

    public void setMaxConsumeQueueOffset(long maxConsumeQueueOffset) {
        this.maxConsumeQueueOffset = maxConsumeQueueOffset;
    }

    public long getConsumeHistoryOffset() {
        return consumeHistoryOffset;
    }

    public void setConsumeHistoryOffset(long consumeHistoryOffset) {
        this.consumeHistoryOffset = consumeHistoryOffset;
    }

    @Override
    public String toString() {
        // Prints every field except data, so logging a result never dumps the payload bytes.
        // String fields appear in single quotes and print as null when unset, for example after
        // the status-only constructor.
        return "PullFileResult{" +
                "pullStatus=" + pullStatus +
                ", msgHeader=" + msgHeader +
                ", msgAttr=" + msgAttr +
                ", fileAttr=" + fileAttr +
                ", hash='" + hash + '\'' +
                ", fileName='" + fileName + '\'' +
                ", realFileSize=" + realFileSize +
                ", originalSize=" + originalSize +
                ", fileId=" + fileId +
                ", msgId='" + msgId + '\'' +
                ", minConsumeQueueOffset=" + minConsumeQueueOffset +
                ", maxConsumeQueueOffset=" + maxConsumeQueueOffset +
                ", consumeHistoryOffset=" + consumeHistoryOffset +
                '}';
    }
}
