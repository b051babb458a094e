/*
 * Carries the outcome of a file download back to the caller: a DownloadFileStatus and, when
 * filled, the message header and attributes, file metadata, sizes and queue offsets. The four
 * constructors fill progressively smaller subsets. Any field that is not passed keeps its Java
 * default, null for objects and 0 for numbers, so a status-only result reports fileId 0 and null
 * names. Every field is mutable through setters, and values are stored as given, with no
 * validation or copies.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.remoting.common.MessageHeader;

import java.util.Map;

/**
 * The no-argument constructor is the only one that leaves status null until setStatus is called.
 */
public class DownloadResult{
    //下载状态
    private DownloadFileStatus status;

    private MessageHeader msgHeader;// 消息头

    /**
     * Kept by reference: the constructor and setter store the caller's map, and getMsgAttr returns
     * that same map, so changes made on either side are shared.
     */
    private Map<String , String > msgAttr; // 消息属性
    private int fileAttr; // 文件原始属性
    private String hash;// hash
    private String fileName;// 文件名称
    private long realFileSize;// 上传文件的实际大小
    private long originalSize;// 文件的原始大小
    private long minConsumeQueueOffset;//生产队列最小字节地址
    private long maxConsumeQueueOffset;//生产队列最大字节地址
    private long consumeHistoryOffset;//最后消费字节地址
    /**
     * Apart from status, fileId and msgId are the only fields the three-argument constructor sets.
     */
    private long fileId;
    private String msgId;

    /**
     * Fills every field in declaration order, with fileId and msgId last; neighbouring long
     * arguments such as realFileSize and originalSize can be swapped without any compiler error.
     */
    public DownloadResult(DownloadFileStatus status, MessageHeader msgHeader, Map<String, String> msgAttr, int fileAttr, String hash, String fileName, long realFileSize, long originalSize, long minConsumeQueueOffset, long maxConsumeQueueOffset, long consumeHistoryOffset, long fileId, String msgId) {
        this.status = status;
        this.msgHeader = msgHeader;
        this.msgAttr = msgAttr;
        this.fileAttr = fileAttr;
        this.hash = hash;
        this.fileName = fileName;
        this.realFileSize = realFileSize;
        this.originalSize = originalSize;
        this.minConsumeQueueOffset = minConsumeQueueOffset;
        this.maxConsumeQueueOffset = maxConsumeQueueOffset;
        this.consumeHistoryOffset = consumeHistoryOffset;
        this.fileId = fileId;
        this.msgId = msgId;
    }

    /**
     * Header, attributes, hash and file name stay null, and every size and offset stays 0.
     */
    public DownloadResult(DownloadFileStatus status,  long fileId, String msgId) {
        this.status = status;
        this.fileId = fileId;
        this.msgId = msgId;
    }

    /**
     * Every other field keeps its default, so getFileId() returns 0 and getMsgId() returns null.
     */
    public DownloadResult(DownloadFileStatus status) {
        this.status = status;
    }

    /**
     * Leaves status null as well; the result is then filled through setters.
     */
    public DownloadResult() {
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

    public DownloadFileStatus getStatus() {
        return status;
    }

    public void setStatus(DownloadFileStatus status) {
        this.status = status;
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
        // Strings are wrapped in single quotes, yet null still prints, so a missing msgId appears
        // as msgId='null'; msgAttr prints through the map's own toString.
        return "DownloadResult{" +
                "status=" + status +
                ", msgHeader=" + msgHeader +
                ", msgAttr=" + msgAttr +
                ", fileAttr=" + fileAttr +
                ", hash='" + hash + '\'' +
                ", fileName='" + fileName + '\'' +
                ", realFileSize=" + realFileSize +
                ", originalSize=" + originalSize +
                ", minConsumeQueueOffset=" + minConsumeQueueOffset +
                ", maxConsumeQueueOffset=" + maxConsumeQueueOffset +
                ", consumeHistoryOffset=" + consumeHistoryOffset +
                ", fileId=" + fileId +
                ", msgId='" + msgId + '\'' +
                '}';
    }
}
