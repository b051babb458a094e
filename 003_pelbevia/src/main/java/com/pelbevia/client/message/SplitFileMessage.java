/*
 * Describes one byte range of a file being sent. It extends FileMessage with the file's name,
 * path, hash and id, the range's index and hash, two whole-file sizes, and the upload progress of
 * the chunk now being sent. It also carries its own producerID and domain, and the break-point
 * mode as an int. Each member stores or returns a value as given, with no checks tying the fields
 * together.
 */
package com.pelbevia.client.message;

/**
 * One byte range [startPosition, endPosition) of a file being sent, with the position and size of
 * the chunk now being uploaded.
 */
public class SplitFileMessage extends FileMessage {
    /**
     * Only a setter exists, so nothing in this class reads the attribute back.
     */
    private int fileAttr;
    private long startPosition;
    private long endPosition;
    private String filePath;
    private String fileName;
    private int index;
    private String fileHash;
    private String splitFileHash;
    private long realFileSize;
    private long originalSize;
    private long uploadSize;
    private boolean bigFile;
    /**
     * Ordinal of the producer's break-point mode.
     */
    private int breakPointTrans;
    private long position;
    private String producerID;
    private String domain;
    private long fileId;

    public void setFileAttr(int fileAttr) {
        this.fileAttr = fileAttr;
    }

    /**
     * The range is half-open. With startPosition 0 and endPosition 1048576 it covers bytes 0
     * through 1048575, and its length is endPosition minus startPosition, here 1048576.
     */
    public long getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
    }

    public long getEndPosition() {
        return endPosition;
    }

    public void setEndPosition(long endPosition) {
        this.endPosition = endPosition;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public String getSplitFileHash() {
        return splitFileHash;
    }

    public void setSplitFileHash(String splitFileHash) {
        this.splitFileHash = splitFileHash;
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

    public long getUploadSize() {
        return uploadSize;
    }

    public void setUploadSize(long uploadSize) {
        this.uploadSize = uploadSize;
    }

    /**
     * Like fileAttr, this flag has a setter but no getter in this class.
     */
    public void setBigFile(boolean bigFile) {
        this.bigFile = bigFile;
    }

    public int getBreakPointTrans() {
        return breakPointTrans;
    }

    /**
     * Any int is accepted. Nothing here checks that the value is a valid ordinal of the mode.
     */
    public void setBreakPointTrans(int breakPointTrans) {
        this.breakPointTrans = breakPointTrans;
    }

    /**
     * Kept apart from startPosition and endPosition. Setting one does not move the others.
     */
    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public String getProducerID() {
        return producerID;
    }

    public void setProducerID(String producerID) {
        this.producerID = producerID;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }
}
