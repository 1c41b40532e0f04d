/*
 * Describes one download request as an immutable set of public final fields that can only be made
 * through the nested Builder. A caller starts a Builder with the URL, chains the optional setters
 * in any order, and calls build(), which passes every current Builder field into the private
 * constructor. Fields never set keep the Builder's defaults.
 */
package com.tencent.tkd.downloader;

import java.util.Map;

@NotProguard
public class DownloadInfo {

    public final String url;
    public final String fileName;
    public final DownloadType downloadType;
    public final String folderPath;
    public final String businessId;
    public final DownloadPriority priority;
    public final String extra;
    public final long fileSize;
    public final boolean isMobileCanDownload;
    public final Map<String, String> extMap;

    /**
     * Private so that instances come only from Builder.build(); it stores each argument as given
     * and checks none of them.
     */
    private DownloadInfo(
            String url,
            String fileName,
            String folderPath,
            String businessId,
            DownloadPriority priority,
            String extra,
            long fileSize,
            DownloadType downloadType,
            boolean isMobileCanDownload,
            Map<String, String> extMap
                        ) {
        this.url = url;
        this.fileName = fileName;
        this.folderPath = folderPath;
        this.businessId = businessId;
        this.priority = priority;
        this.extra = extra;
        this.fileSize = fileSize;
        this.downloadType = downloadType;
        this.extMap = extMap;
        this.isMobileCanDownload = isMobileCanDownload;
    }

    @Override
    public String toString() {
        StringBuilder sbr = new StringBuilder();
        sbr.append("DownloadInfo")
                .append("=[")
                .append("url=")
                .append(url)
                .append(", fileName=").append(fileName)
                .append(", folderPath=").append(folderPath)
                .append(", businessId=").append(businessId)
                .append(", priority=").append(priority)
                .append(", extra=").append(extra)
                .append(", fileSize=").append(fileSize)
                .append(", extMap=").append(extMap)
                .append(", downloadType=").append(downloadType)
                .append("]");
        return sbr.toString();
    }

    @NotProguard
    public static final class Builder {

        private String url;
        private String fileName;
        private String folderPath;
        private String businessId;
        /**
         * Defaults a request to NORMAL priority; priority(null) overwrites this with null.
         */
        private DownloadPriority priority = DownloadPriority.NORMAL;
        private String extra;
        private Map<String, String> extMap;
        /**
         * Left at 0 unless fileSize() is called.
         */
        private long fileSize;
        private DownloadType downloadType = DownloadType.NORMAL;
        /**
         * Mobile-network downloading is off unless mobileCanDownload(true) is called.
         */
        private boolean isMobileCanDownload = false;

        /**
         * The URL is the only value set at construction; every other field comes from the chained
         * setters or its default.
         */
        public Builder(
                String url
                      ) {
            this.url = url;
        }

        /**
         * Each call makes a new DownloadInfo from the Builder's current values, so one Builder can
         * build several requests; the extMap reference is shared, not copied.
         */
        public final DownloadInfo build() {
            return new DownloadInfo(url, fileName, folderPath, businessId, priority, extra, fileSize, downloadType, isMobileCanDownload, extMap);
        }

        public final Builder businessId(String businessId) {
            this.businessId = businessId;
            return this;
        }

        /**
         * Stores the caller's map itself, so later changes to that map are seen by every
         * DownloadInfo built from this Builder.
         */
        public final Builder extMap(Map<String, String> map) {
            this.extMap = map;
            return this;
        }

        public final Builder extra(String extra) {
            this.extra = extra;
            return this;
        }

        public final Builder fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public final Builder fileSize(long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public final Builder folderPath(String folderPath) {
            this.folderPath = folderPath;
            return this;
        }

        public final Builder mobileCanDownload(boolean isMobileCanDownload) {
            this.isMobileCanDownload = isMobileCanDownload;
            return this;
        }

        public final Builder priority(DownloadPriority priority) {
            this.priority = priority;
            return this;
        }

    }

}
