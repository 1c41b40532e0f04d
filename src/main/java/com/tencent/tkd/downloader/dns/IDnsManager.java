package com.tencent.tkd.downloader.dns;

/**
 * Carried by TkdDownloaderConfig; the downloader calls no member of it.
 */
public interface IDnsManager {
}
