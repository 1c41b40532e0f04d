/*
 * Acts as a thin facade over the pre-download manager. Each method logs its own name under TAG and
 * forwards the call to the BgPreDownloadManager singleton. The two getters return the manager's
 * string unchanged. The only state kept here is the lazily created instance, so call-order rules
 * are those of the manager.
 */
package com.belmeno.tgpa.bgdownload.proxy;

import com.belmeno.tgpa.bgdownload.core.BgPreDownloadManager;
import com.belmeno.tgpa.bgdownload.util.Logger;

/**
 * Background download Provider
 *
 */
public class BgDownloadProvider {

    private static final String TAG = "TGPA_BD_BgDownloadProvider";
    /**
     * volatile ensures that a thread skipping the lock in getInstance sees a fully constructed
     * object once another thread has published it.
     */
    private static volatile BgDownloadProvider mInstance = null;

    /**
     * Uses double-checked locking. The outer null check avoids taking the lock after creation, and
     * the inner check stops two threads that both saw null from each creating an instance. The
     * lock is ConfigManager.class, which is shared with any other code that synchronizes on that
     * class.
     */
    public static BgDownloadProvider getInstance() {
        if (null == mInstance) {
            synchronized (ConfigManager.class) {
                if (null == mInstance) {
                    mInstance = new BgDownloadProvider();
                }
            }
        }
        return mInstance;
    }

    /**
     * init pre-download service
     */
    public void initAndCheck(){
        Logger.log(TAG, "[initAndCheck]");
        BgPreDownloadManager.getInstance().initAndCheck();
    }

    /**
     * check cloud control config data
     */
    public void checkCloudCtlConfig(){
        Logger.log(TAG, "[checkCloudCtlConfig]");
        BgPreDownloadManager.getInstance().checkCloudCtlConfig();
    }

    /**
     * Get pre-download info
     */
    public String getBgPreDownload() {
        Logger.log(TAG, "[getBgPreDownload]");
        return BgPreDownloadManager.getInstance().getBgPreDownload();
    }

    /**
     * Get pre-download info from cache
     */
    public String getBgPreDownloadFromCache() {
        Logger.log(TAG, "[getBgPreDownloadFromCache]");
        return BgPreDownloadManager.getInstance().getBgPreDownloadFromCache();
    }

    /**
     * delete pre-download files
     */
    public void cleanFile() {
        Logger.log(TAG, "[cleanFile]");
        BgPreDownloadManager.getInstance().cleanFile();
    }

    /**
     * update pre-download task to a new task
     */
    public void updateBgPreDownloadNewTask(){
        Logger.log(TAG, "[updateBgPreDownloadNewTask]");
        BgPreDownloadManager.getInstance().updateBgPreDownloadNewTask();
    }

    /**
     * user interface to handle BGDownload data
     */
    public void handleStringData(String value) {
        // The raw value is written to the log in full before it is handed to the manager.
        Logger.log(TAG, "[handleStringData]: value = " + value);
        BgPreDownloadManager.getInstance().handleStringData(value);
    }

}
