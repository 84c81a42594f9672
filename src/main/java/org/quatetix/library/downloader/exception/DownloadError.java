package org.quatetix.library.downloader.exception;

/**
 * Error codes given to IDownloadListener.onError.
 */
public enum DownloadError {
    /** Connecting or reading failed; the task may be added again once the network is back. */
    ERROR_NETWORK_DISCONNECTED(1, "网络连接失败"),
    /** The server did not answer with HTTP 200. */
    ERROR_SERVER(2, "服务器响应错误"),
    /** The download file could not be written. */
    ERROR_FILE(3, "文件写入失败");

    public final int code;
    public final String message;

    DownloadError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
