package com.tencent.tkd.downloader;

@NotProguard
public class DownloadErrorDetail {

    /**
     * The HTTP status of the failed reply, or -1 for an I/O error.
     */
    public final int errCode;

    /**
     * TkdDownload also uses -1 when the finished temp file cannot be renamed.
     */
    public DownloadErrorDetail(int errCode) {
        this.errCode = errCode;
    }

}
