/*
 * Kinds of download; NORMAL is the only one defined.
 */
package com.tencent.tkd.downloader;

@NotProguard
public enum DownloadType {
    NORMAL
}
