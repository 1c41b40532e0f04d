/*
 * Holds the downloader's global settings: two positive limits plus pluggable executor, connection
 * manager, DNS manager and logger. The nested Builder starts the limits from DownloadConst
 * defaults and leaves the four collaborators null until set. build() hands everything to the
 * private constructor, which rejects non-positive limits before any field is stored, so a config
 * object that exists always has both limits above zero.
 */
package com.tencent.tkd.downloader;

import com.tencent.tkd.downloader.core.IDownloadExecutor;
import com.tencent.tkd.downloader.dns.IDnsManager;
import com.tencent.tkd.downloader.network.IDownloadConnectionManager;
import com.tencent.tkd.downloader.utils.IDownloadLogger;

@NotProguard
public final class TkdDownloaderConfig {

    private static final String TAG = "TkdDownloaderConfig";

    public final int maxRedirectedTimes;
    public final int maxDownloadCountSameTime;

    public final IDownloadConnectionManager connectionManager;
    public final IDownloadExecutor executor;
    public final IDnsManager dnsManager;
    public final IDownloadLogger logger;

    /**
     * Validates before assigning, so a rejected config never exists at all; the collaborators are
     * not checked and may be null.
     */
    private TkdDownloaderConfig(int maxRedirectedTimes, int maxDownloadCountSameTime, IDownloadExecutor executor, IDownloadConnectionManager connectionManager, IDnsManager dnsManager, IDownloadLogger logger) {
        // Zero is rejected as well as negatives; for example maxRedirectedTimes(0).build() throws
        // IllegalArgumentException.
        if (maxRedirectedTimes <= 0) {
            throw new IllegalArgumentException("config.maxRedirectedTimes must bigger than zero");
        }
        if (maxDownloadCountSameTime <= 0) {
            throw new IllegalArgumentException("config.maxDownloadCountSameTime must bigger than zero");
        }
        this.maxRedirectedTimes = maxRedirectedTimes;
        this.maxDownloadCountSameTime = maxDownloadCountSameTime;
        this.executor = executor;
        this.connectionManager = connectionManager;
        this.dnsManager = dnsManager;
        this.logger = logger;
    }

    @NotProguard
    public static final class Builder {

        /**
         * Starts at 10 redirects and 4 concurrent downloads via DownloadConst, so callers only set
         * what they want to change.
         */
        int maxRedirectedTimes = DownloadConst.DEFAULT_MAX_REDIRECTED_TIMES;
        int maxDownloadCountSameTime = DownloadConst.DEFAULT_MAX_DOWNLOAD_COUNT_SAME_TIME;

        /**
         * Unset collaborators stay null and build() passes them through unchanged.
         */
        IDownloadConnectionManager connectionManager;
        IDownloadExecutor executor;
        IDnsManager dnsManager;
        IDownloadLogger logger;

        public Builder() {
        }

        /**
         * Any IllegalArgumentException from the limit checks surfaces here, not in the setters,
         * which accept any int.
         */
        public final TkdDownloaderConfig build() {
            return new TkdDownloaderConfig(maxRedirectedTimes, maxDownloadCountSameTime, executor, connectionManager, dnsManager, logger);
        }

        public final Builder connectionManager(IDownloadConnectionManager connectionManager) {
            this.connectionManager = connectionManager;
            return this;
        }

        public final Builder dnsManager(IDnsManager dnsManager) {
            this.dnsManager = dnsManager;
            return this;
        }

        public final Builder executor(IDownloadExecutor executor) {
            this.executor = executor;
            return this;
        }

        public final Builder logger(IDownloadLogger logger) {
            this.logger = logger;
            return this;
        }

        /**
         * Accepts any value; a value of zero or less fails only later in build().
         */
        public final Builder maxDownloadCountSameTime(int max) {
            this.maxDownloadCountSameTime = max;
            return this;
        }

        public final Builder maxRedirectedTimes(int max) {
            this.maxRedirectedTimes = max;
            return this;
        }

    }

}
