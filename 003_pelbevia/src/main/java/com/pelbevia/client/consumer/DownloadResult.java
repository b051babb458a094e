/*
 * Carries the outcome of a file download: a status plus, when filled in, the message header and
 * attributes, file name, hash, two sizes, three consume-queue offsets, and the file and message
 * ids. Only the full constructor sets every field; the others leave unset fields at Java defaults.
 * Callers should therefore read the status before trusting the rest.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.remoting.common.MessageHeader;

import java.util.Map;

public class DownloadResult {

    private DownloadFileStatus status;
    private MessageHeader msgHeader;
    private Map<String, String> msgAttr;
    private int fileAttr;
    private String hash;
    private String fileName;
    private long realFileSize;
    private long originalSize;
    /**
     * The three offsets are independent longs; no ordering between min and max is enforced.
     */
    private long minConsumeQueueOffset;
    private long maxConsumeQueueOffset;
    private long consumeHistoryOffset;

    /**
     * fileId and msgId are the only values besides status that the failure constructor sets.
     */
    private long fileId;
    private String msgId;

    /**
     * Assigns every argument as given, with no checks; msgAttr and msgHeader are stored by
     * reference, so later changes to the caller's map appear here.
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
     * 下载文件失败时的构造函数
     *
     * @param status
     * @param fileId
     * @param msgId  下载文件ID、文件消息ID
     */
    public DownloadResult(DownloadFileStatus status, long fileId, String msgId) {
        // In this form hash and fileName stay null and every size and offset stays 0.
        this.status = status;
        this.fileId = fileId;
        this.msgId = msgId;
    }

    /**
     * Status-only form: fileId also stays 0 and msgId stays null.
     */
    public DownloadResult(DownloadFileStatus status) {
        this.status = status;
    }

    /**
     * Leaves every field at its default, for filling through setters.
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

    /**
     * May be null when the no-argument constructor was used and setStatus has not run.
     */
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

    /**
     * Returns the stored map itself, not a copy, so edits through it change this result.
     */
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
        // Prints all thirteen fields, quoting the string ones; for example, new
        // DownloadResult(DOWNLOAD_FAILED, 7, "m1") gives status=DOWNLOAD_FAILED, msgHeader=null,
        // msgAttr=null, fileAttr=0, hash='null', fileName='null', realFileSize=0, then zeros for
        // the other sizes and offsets, fileId=7, msgId='m1'.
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
