/*
 * Status codes stored in the status field of DownloadResult.
 */
package com.pelbevia.client.consumer;

public enum DownloadFileStatus {
    /**
     * 下载成功
     */
    DOWNLOAD_OK,

    /**
     * 下载失败
     */
    DOWNLOAD_FAILED,

    /**
     * 下载文件不存在
     */
    DOWNLOAD_FILE_NOT_EXIST
}
