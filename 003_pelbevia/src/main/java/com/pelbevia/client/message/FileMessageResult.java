/*
 * Result of sending one file. It holds the status given at construction, plus an optional
 * exception, the message id, the file id and an attempt count stored in times. Every field except
 * the status keeps its default (null or 0) until its setter is called.
 */
package com.pelbevia.client.message;

import com.pelbevia.client.producer.FileStatus;

public class FileMessageResult {
    private Exception exception;
    private FileStatus fileStatus;
    private String msgId;
    private long fileId;
    private int times;

    /**
     * The status is the only value this constructor takes; msgId and exception stay null until
     * they are set.
     */
    public FileMessageResult(FileStatus fileStatus) {
        this.fileStatus = fileStatus;
    }

    public int getTimes() {
        return this.times;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public Exception getException() {
        return this.exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public FileStatus getFileStatus() {
        return this.fileStatus;
    }

    public void setFileStatus(FileStatus fileStatus) {
        this.fileStatus = fileStatus;
    }

    public String getMsgId() {
        return this.msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public long getFileId() {
        return this.fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    /**
     * The exception is left out of this text, so it has to be logged on its own through
     * getException.
     */
    public String toString() {
        return "FileMessageResult{, fileStatus=" + this.fileStatus + ", msgId='" + this.msgId + '\'' + ", fileId=" + this.fileId + ", times=" + this.times + '}';
    }
}
