/*
 * States a download task moves through, as reported to listeners.
 */
package com.tencent.tkd.downloader;

@NotProguard
public enum DownloadStatus {
    CREATE,
    START,
    PROGRESS,
    PAUSE,
    COMPLETE,
    FAILED
}
