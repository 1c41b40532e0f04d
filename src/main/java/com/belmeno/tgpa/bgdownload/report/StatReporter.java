package com.belmeno.tgpa.bgdownload.report;

import com.belmeno.tgpa.bgdownload.util.Logger;

/**
 * The stats backend is a server that can't be had here: each report is one log line instead.
 */
public class StatReporter {

    private static final String TAG = "TGPA_BD_StatReporter";

    /**
     * Every field prints as key=value, so an empty argument shows as "key=" with nothing after it.
     */
    public static void report(String type, String fileName, String progressTrail, String statTrail, String result, String errCode) {
        Logger.info(TAG, "report type=" + type + " fileName=" + fileName + " progress=" + progressTrail
                + " stat=" + statTrail + " result=" + result + " errCode=" + errCode);
    }
}
