/*
 * Operations of a downloader keyed by url: start, pause or delete a task, list task states, and
 * subscribe or unsubscribe status listeners.
 */
package com.tencent.tkd.downloader;

import java.util.List;

@NotProguard
public interface ITkdDownloader {

    void startDownload(DownloadInfo info);

    void pauseDownload(String url);

    void deleteDownload(String url);

    List<DownloadTaskInfo> getAllDownloadList();

    void addDownloadListener(DownloadListener listener);

    void removeDownloadListener(DownloadListener listener);

}
