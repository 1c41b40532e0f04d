package com.tencent.tkd.downloader;

/**
 * The live state of one download task; the downloader updates it as the task runs.
 */
@NotProguard
public class DownloadTaskInfo {

    public String url;
    public String fileName;
    public String folderPath;
    /**
     * 0..100.
     */
    public volatile int progress;
    /**
     * Bytes in the temp file, including any resumed part. It restarts at 0 when a 200 reply sends
     * the whole file.
     */
    public volatile long downloadedSize;
    public volatile DownloadStatus downloadStatus;
    /**
     * Set when the task FAILED, null otherwise.
     */
    public volatile DownloadErrorDetail errorDetail;

}
