/*
 * Download priority levels; NORMAL is the only one defined.
 */
package com.tencent.tkd.downloader;

@NotProguard
public enum DownloadPriority {
    NORMAL
}
