package com.tencent.tkd.downloader.network;

/**
 * Carried by TkdDownloaderConfig; the downloader calls no member of it.
 */
public interface IDownloadConnectionManager {
}
