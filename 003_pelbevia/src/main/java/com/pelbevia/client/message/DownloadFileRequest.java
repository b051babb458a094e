package com.pelbevia.client.message;

import com.pelbevia.client.remoting.common.CommonMessage;

/**
 * A request for the byte range [beginOffset, endOffset) of a file message, as handed to the
 * encoder.
 */
public class DownloadFileRequest extends CommonMessage {
    private String msgId;
    private String fileName;
    private long beginOffset;
    /**
     * The setters do not check that this is at least beginOffset. For example, begin 0 and end
     * 1024 cover 1024 bytes.
     */
    private long endOffset;
    private long fileId;

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setBeginOffset(long beginOffset) {
        this.beginOffset = beginOffset;
    }

    public void setEndOffset(long endOffset) {
        this.endOffset = endOffset;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }
}
