package com.tencent.tkd.downloader.utils;

/**
 * Carried by TkdDownloaderConfig; the downloader calls no member of it.
 */
public interface IDownloadLogger {
}
