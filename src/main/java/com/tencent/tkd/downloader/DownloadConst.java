/*
 * Holds the downloader's shared constants: the default limits that TkdDownloaderConfig.Builder
 * starts from, temp-file name parts, the log tag base, the default folder name and the SDK version
 * string.
 */
package com.tencent.tkd.downloader;

@NotProguard
public class DownloadConst {

    static final int DEFAULT_MAX_REDIRECTED_TIMES = 10;
    static final int DEFAULT_MAX_DOWNLOAD_COUNT_SAME_TIME = 4;

    public static final String DL_FILE_SUFFIX = ".tkddtmp";
    public static final String DL_FILE_PREFIX = ".";

    public static final String BASE_TAG = "TKD_DOWN::";
    public static final String DEFAULT_DOWNLOAD_FOLDER = "tkd_download";
    public static final String SDK_VERSION = "0.0.10";

}
