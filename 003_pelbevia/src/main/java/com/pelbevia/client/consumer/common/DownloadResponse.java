package com.pelbevia.client.consumer.common;

/**
 * Holds one downloaded piece of a file message. It records which message and consumer the piece
 * belongs to, which file by fileId, the offset range and the bytes. It is a plain mutable holder
 * with no checks, so offsets are stored exactly as given.
 */
public class DownloadResponse {
    private String msgId;       //message id
    private String consumereId; //consumer id
    private long beginFileOffset; // begin file offset of file
    private long endFileOffset; // end file offset of file
    private long fileId; // the file to download id,identify the file to download
    private byte[] data;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getConsumereId() {
        return consumereId;
    }

    public void setConsumereId(String consumereId) {
        this.consumereId = consumereId;
    }

    public long getBeginFileOffset() {
        return beginFileOffset;
    }

    public void setBeginFileOffset(long beginFileOffset) {
        this.beginFileOffset = beginFileOffset;
    }

    public long getEndFileOffset() {
        return endFileOffset;
    }

    public void setEndFileOffset(long endFileOffset) {
        this.endFileOffset = endFileOffset;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public byte[] getData() {
        // Returns the stored array itself, not a copy, so changes made through it are also seen by
        // this object.
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Leaves out data, so printing a response does not dump the payload bytes.
        return "DownloadResponse{" +
                "msgId='" + msgId + '\'' +
                ", consumereId='" + consumereId + '\'' +
                ", beginFileOffset=" + beginFileOffset +
                ", endFileOffset=" + endFileOffset +
                ", fileId=" + fileId +
                '}';
    }
}
