/*
 * Holds one background pre-download. The constructor turns the file name, URL, size and network
 * permission into a DownloadInfo placed in AppEnvironment.getDownloadDir(). It also keeps the
 * expected md5 and starts the status at CREATED. Progress, byte counts, the retry count and the
 * four log buffers are public mutable fields that the code driving the download writes directly.
 * toJson takes a snapshot of size, progress, status, md5 and file name for reporting.
 */
package com.belmeno.tgpa.bgdownload;

import com.belmeno.tgpa.bgdownload.util.AppEnvironment;
import com.tencent.tkd.downloader.DownloadInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PreDownloadPkg {

    public int progress;
    public long totalBytes;
    public int retryCount;
    public StringBuilder outputLog;
    public StringBuilder errorLog;
    public long downloadedSize;
    public int lastReportProgress;
    public StringBuilder reportProgress;
    public StringBuilder reportProgressStat;

    private final DownloadInfo downloadInfo;
    private final String md5;

    private DownloadStatus status;

    /**
     * The integer codes run from -1 for FAILED to 3 for COMPLETE, but toJson stores the enum
     * constant itself rather than its code.
     */
    public enum DownloadStatus {
        FAILED(-1),
        CREATED(0),
        PROGRESS(1),
        PAUSE(2),
        COMPLETE(3);

        private int code;

        private DownloadStatus(int code) {
            this.code = code;
        }
    }

    /**
     * allowMobileNetwork is passed to the builder as mobileCanDownload. The four StringBuilders
     * are created here so callers can append to them without null checks.
     */
    public PreDownloadPkg(String fileName, String md5, String url, long size, boolean allowMobileNetwork) {
        DownloadInfo.Builder builder = new DownloadInfo.Builder(url);
        builder.fileSize(size);
        builder.fileName(fileName);
        builder.mobileCanDownload(allowMobileNetwork);
        builder.folderPath(AppEnvironment.getDownloadDir());
        this.downloadInfo = builder.build();

        this.md5 = md5;
        this.status = DownloadStatus.CREATED;
        this.outputLog = new StringBuilder();
        this.errorLog = new StringBuilder();
        this.reportProgress = new StringBuilder();
        this.reportProgressStat = new StringBuilder();
    }

    public DownloadStatus getStatus() {
        return this.status;
    }

    public void setStatus(DownloadStatus status) {
        this.status = status;
    }

    public DownloadInfo getDownloadInfo() {
        return this.downloadInfo;
    }

    /**
     * A JSONException from any put is printed and swallowed, so the returned object may hold only
     * the keys added before the failure. It is never null.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("fileSize", this.downloadInfo.fileSize);
            jsonObject.put("progress", this.progress);
            jsonObject.put("downloadStatus", this.status);
            jsonObject.put("md5", this.md5);
            jsonObject.put("fileName", this.downloadInfo.fileName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String getMd5() {
        return md5;
    }

    public long getFileSize() {
        return downloadInfo.fileSize;
    }

}
