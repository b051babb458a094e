/*
 * Carries one chunk of a file upload. It holds the file's name, path, whole-file hash and id, two
 * file sizes, and the chunk's index, hash, bytes and byte positions. It also holds an int
 * break-point value and the message id, header and attributes. The class has setters only and
 * checks nothing. Whoever fills it must make the positions, sizes and data agree with each other.
 */
package com.pelbevia.client.message;

import com.pelbevia.client.remoting.common.CommonMessage;
import com.pelbevia.client.remoting.common.MessageAttr;
import com.pelbevia.client.remoting.common.MessageHeader;

/**
 * A file upload request as handed to the encoder: the first chunk with the file's description, or
 * a following chunk of an upload already under way.
 */
public class FileRequest extends CommonMessage {
    private String fileName;
    private String fileHash;
    private String filePath;
    private long realFileSize;
    private long originalSize;
    private int index;
    private String splitFileHash;
    /**
     * The array reference is stored as given, not copied, so writing into it after setData changes
     * the chunk this request carries.
     */
    private byte[] data;
    private int breakPointTrans;
    /**
     * Nothing here checks that the start is not past the end, or that the data length equals
     * endPosition minus startPosition.
     */
    private long startPosition;
    private long endPosition;
    private MessageAttr msgAttr;
    private MessageHeader msgHeader;
    private String msgId;
    /**
     * An id kept apart from msgId. Both are set separately and neither is derived from the other.
     */
    private long fileId;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setRealFileSize(long realFileSize) {
        this.realFileSize = realFileSize;
    }

    public void setOriginalSize(long originalSize) {
        this.originalSize = originalSize;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setSplitFileHash(String splitFileHash) {
        this.splitFileHash = splitFileHash;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setBreakPointTrans(int breakPointTrans) {
        this.breakPointTrans = breakPointTrans;
    }

    public void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
    }

    public void setEndPosition(long endPosition) {
        this.endPosition = endPosition;
    }

    public void setMsgAttr(MessageAttr msgAttr) {
        this.msgAttr = msgAttr;
    }

    public void setMsgHeader(MessageHeader msgHeader) {
        this.msgHeader = msgHeader;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }
}
