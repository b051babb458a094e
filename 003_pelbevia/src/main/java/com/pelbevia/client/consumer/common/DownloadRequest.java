/*
 * Carries the parameters of one file-download request as plain fields, with no checks or derived
 * values.
 */
package com.pelbevia.client.consumer.common;

/**
 * Asks for the byte range beginOffset..endOffset of one file message, named by message id, file
 * name and file id.
 */
public class DownloadRequest {
    private String msgId;
    private String fileName;
    /**
     * The consumer asking for the download, stored beside the fields that name the message and
     * file.
     */
    private String consumerId;
    /**
     * Start of the requested range; nothing here checks that it is at or below endOffset.
     */
    private long beginOffset;
    private long endOffset;
    private long fileId;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    public long getBeginOffset() {
        return beginOffset;
    }

    public void setBeginOffset(long beginOffset) {
        this.beginOffset = beginOffset;
    }

    public long getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(long endOffset) {
        this.endOffset = endOffset;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }
}
