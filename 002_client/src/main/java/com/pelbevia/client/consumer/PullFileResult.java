/*
 * Holds the result of pulling a file, including its raw bytes. Alongside a PullStatus it carries
 * the message header and attributes, file metadata and sizes, identifiers and queue offsets. There
 * is only a status-only constructor and a full one, so a partly filled result is built from the
 * status form plus setters. Fields are mutable and stored as given, with no validation or copies.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.remoting.common.MessageHeader;

import java.util.Map;

public class PullFileResult {
    /**
     * Set by both constructors, and the only field the status-only constructor fills.
     */
    private PullStatus pullStatus;

    private MessageHeader msgHeader;// 消息头

    /**
     * Kept by reference, so the map passed in and the map returned by getMsgAttr are the same
     * object.
     */
    private Map<String , String > msgAttr; // 消息属性
    private int fileAttr; // 文件原始属性
    private String hash;// hash
    private String fileName;// 文件名称
    private long realFileSize;// 上传文件的实际大小
    private long originalSize;// 文件的原始大小
    private long fileId;
    private String msgId;

    /**
     * Kept by reference: getData returns the very array passed in, so writes through either
     * reference affect the other.
     */
    private byte[] data;

    private long minConsumeQueueOffset;//生产队列最小字节地址
    private long maxConsumeQueueOffset;//生产队列最大字节地址
    private long consumeHistoryOffset;//最后消费字节地址

    /**
     * Every other field keeps its default, so getData() returns null and fileId, the sizes and the
     * offsets are all 0.
     */
    public PullFileResult(PullStatus pullStatus) {
        this.pullStatus = pullStatus;
    }

    /**
     * The argument order differs from DownloadResult's full constructor: fileId, msgId and data
     * come before the three offsets. The three offsets are adjacent longs that the compiler cannot
     * tell apart.
     */
    public PullFileResult(PullStatus pullStatus, MessageHeader msgHeader, Map<String, String> msgAttr, int fileAttr, String hash, String fileName, long realFileSize, long originalSize, long fileId, String msgId,byte[] data,long minConsumeQueueOffset, long maxConsumeQueueOffset, long consumeHistoryOffset) {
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
        // The data array is left out of the text, so logging a result never dumps file contents;
        // strings print in single quotes, and null shows as 'null'.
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
