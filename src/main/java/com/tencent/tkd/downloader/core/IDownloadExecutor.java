package com.tencent.tkd.downloader.core;

/**
 * Carried by TkdDownloaderConfig; the downloader calls no member of it.
 */
public interface IDownloadExecutor {
}
