/*
 * Status values a DownloadResult carries: success, failure, or the file not existing.
 */
package com.pelbevia.client.consumer;

public enum DownloadFileStatus {

    /**
     * 下载文件结果
     */
    DOWNLOAD_OK,

    DOWNLOAD_FAILED,

    DOWNLOAD_FILE_NOT_EXIST

}
