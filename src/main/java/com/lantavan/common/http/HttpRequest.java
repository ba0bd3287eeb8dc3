/*
 * Describes one download: the source url, the file path to write, and whether to resume.
 * HttpHelper.download reads all three; when resuming is on and the file exists, it asks only for
 * the bytes after the file's current length. The save path must be set before downloading.
 */
package com.lantavan.common.http;

/**
 * 文件下载请求
 */
public class HttpRequest {

    private String url;
    private String savePath;
    private boolean resumable;

    public HttpRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    /**
     * 为 true 时从已存在文件的末尾继续下载
     */
    public boolean isResumable() {
        return resumable;
    }

    public void setResumable(boolean resumable) {
        this.resumable = resumable;
    }
}
