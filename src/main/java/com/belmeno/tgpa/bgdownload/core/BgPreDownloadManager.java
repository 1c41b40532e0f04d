/*
 * Passes every call on to the BgPreDownloadService singleton. The single manager instance
 * registers itself as that service's data callback when first built, so progress and info changes
 * land in its two logging methods. initAndCheck and updateBgPreDownloadNewTask request the config
 * unconditionally. checkCloudCtlConfig requests it only once ten minutes have passed since
 * lastRequestTime. handleStringData turns the game's JSON commands into forceDownload, schedule
 * and cancel calls, and cleanFile releases the service before emptying the download folder.
 */
package com.belmeno.tgpa.bgdownload.core;

import com.belmeno.tgpa.bgdownload.BgPreDownloadService;
import com.belmeno.tgpa.bgdownload.report.StatReporter;
import com.belmeno.tgpa.bgdownload.util.AppEnvironment;
import com.belmeno.tgpa.bgdownload.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * What BgDownloadProvider hands on to the service; it is also the service's data callback.
 */
public class BgPreDownloadManager implements BgPreDownloadService.IDataCallBack {

    private static final String TAG = "TGPA_BD_BgPreDownloadManager";
    private static final long REQUEST_INTERVAL_SECONDS = 600L;

    private static volatile BgPreDownloadManager mInstance = null;

    /**
     * Time of the last config reply, in seconds; the service sets it.
     */
    public static long lastRequestTime = 0L;

    /**
     * Double-checked locking on the volatile field builds the manager once, which also registers
     * it with the service only once.
     */
    public static BgPreDownloadManager getInstance() {
        if (null == mInstance) {
            synchronized (BgPreDownloadManager.class) {
                if (null == mInstance) {
                    mInstance = new BgPreDownloadManager();
                }
            }
        }
        return mInstance;
    }

    private BgPreDownloadManager() {
        BgPreDownloadService.getInstance().setDataCallBack(this);
    }

    public void initAndCheck() {
        BgPreDownloadService.getInstance().requestPreDownloadInfo();
    }

    /**
     * Asks again only once REQUEST_INTERVAL_SECONDS have passed since the last reply.
     */
    public void checkCloudCtlConfig() {
        // Seconds since the last reply. With lastRequestTime still 0 this is the whole epoch time,
        // so the first check always requests. For example, a reply 300 s ago gives 300 < 600 and
        // the request is skipped.
        long passed = System.currentTimeMillis() / 1000L - lastRequestTime;
        if (passed < REQUEST_INTERVAL_SECONDS) {
            Logger.debug(TAG, "checkCloudCtlConfig: last request " + passed + "s ago, skipped");
            return;
        }
        BgPreDownloadService.getInstance().requestPreDownloadInfo();
    }

    public void updateBgPreDownloadNewTask() {
        BgPreDownloadService.getInstance().requestPreDownloadInfo();
    }

    public String getBgPreDownload() {
        return BgPreDownloadService.getInstance().getPreDownloadInfo();
    }

    public String getBgPreDownloadFromCache() {
        return BgPreDownloadService.getInstance().getCachedPreDownloadInfo();
    }

    /**
     * Stops the downloads, then deletes every file left in the download folder.
     */
    public void cleanFile() {
        BgPreDownloadService.getInstance().release();
        File[] files = new File(AppEnvironment.getDownloadDir()).listFiles();
        // listFiles gives null when the folder can't be listed, and then there is nothing to
        // delete.
        if (files == null) {
            return;
        }
        // Only direct entries are deleted; a subfolder that still holds files fails to delete and
        // is logged as false.
        for (File file : files) {
            Logger.debug(TAG, "cleanFile: " + file.getName() + " deleted " + file.delete());
        }
    }

    /**
     * The game's command, e.g. {"action":"start","forceDownload":true}; "stop" pauses the downloads.
     */
    public void handleStringData(String value) {
        try {
            JSONObject data = new JSONObject(value);
            // The flag is set before the action is read, so a start in the same command runs with
            // it. A non-boolean value throws JSONException, and nothing after it runs.
            if (data.has("forceDownload")) {
                BgPreDownloadService.getInstance().setForceDownload(data.getBoolean("forceDownload"));
            }
            // optString yields an empty string when action is missing, so a command carrying only
            // forceDownload sets the flag and then logs an unknown action.
            String action = data.optString("action");
            if ("start".equals(action)) {
                BgPreDownloadService.getInstance().scheduleDownload();
            } else if ("stop".equals(action)) {
                BgPreDownloadService.getInstance().cancelDownload();
            } else {
                Logger.warn(TAG, "handleStringData: unknown action " + action);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "handleStringData: not JSON: " + value);
        }
    }

    public void reportTempFileDelete(File file, boolean isSuccess) {
        // Report type 1 carries the file name, with result 1 for a deleted file and 0 otherwise;
        // the other fields stay empty.
        StatReporter.report("1", file.getName(), "", "", isSuccess ? "1" : "0", "");
    }

    @Override
    public void onProgressChanged(int progress) {
        Logger.debug(TAG, "onProgressChanged: " + progress);
    }

    @Override
    public void onInfoChanged(String jsonInfo) {
        Logger.debug(TAG, "onInfoChanged: " + jsonInfo);
    }
}
