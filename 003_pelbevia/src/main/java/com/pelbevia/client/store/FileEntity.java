/*
 * Value key pairing a file name with a file hash. equals and hashCode both use the two fields, and
 * either field may be null, so two entities are equal only when both names and both hashes are
 * equal.
 */
package com.pelbevia.client.store;

import java.util.Objects;

/**
 * Key of a resumable file: the hash code of its name, in decimal, and the hash of its content.
 */
public class FileEntity {
    private final String fileName;
    private final String fileHash;

    /**
     * Private; instances come from getFileEntity, which builds a new object on each call.
     */
    private FileEntity(String fileName, String fileHash) {
        this.fileName = fileName;
        this.fileHash = fileHash;
    }

    public static FileEntity getFileEntity(String fileName, String fileHash) {
        return new FileEntity(fileName, fileHash);
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileHash() {
        return fileHash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FileEntity that = (FileEntity) o;
        return Objects.equals(fileName, that.fileName) && Objects.equals(fileHash, that.fileHash);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileName, fileHash);
    }

    @Override
    public String toString() {
        return "FileEntity{" + "fileName='" + fileName + '\'' + ", fileHash='" + fileHash + '\'' + '}';
    }
}
