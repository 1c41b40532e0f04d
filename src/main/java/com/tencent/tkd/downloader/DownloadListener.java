package com.tencent.tkd.downloader;

/**
 * A slow listener stalls the thread that reported to it.
 */
@NotProguard
public interface DownloadListener {

    /**
     * Called on the thread that changed the state, mostly a download worker thread.
     */
    void onDownloadStatusChanged(DownloadStatus status, DownloadTaskInfo info);

}
