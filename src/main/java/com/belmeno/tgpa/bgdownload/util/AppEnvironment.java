package com.belmeno.tgpa.bgdownload.util;

import android.content.Context;

import java.io.File;

/**
 * The app's context, package and download folder. The game hands no context, so the running
 * Application is read from ActivityThread.
 */
public class AppEnvironment {

    private static final String TAG = "TGPA_BD_AppEnvironment";

    /**
     * Reads the running Application by reflection and returns null when that call fails.
     */
    public static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            Logger.error(TAG, "getContext: " + e);
            return null;
        }
    }

    public static String getPackageName() {
        return getContext().getPackageName();
    }

    /**
     * The pre-download folder, made if missing.
     */
    public static String getDownloadDir() {
        // getExternalFilesDir(null) is the app's own external folder, and BgPreDownload sits under
        // it.
        File dir = new File(getContext().getExternalFilesDir(null), "BgPreDownload");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
