package com.belmeno.tgpatask.transceivertool.report;

import android.os.Build;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports events. The analytics SDK isn't part of these sources: each report is one log line
 * "report2Tdm <event> <json>" instead.
 */
public class ReportBase {
    private static final String TAG = "ENQSDK";

    private static class ReportBaseInstance {
        private static final ReportBase INSTANCE = new ReportBase();
    }

    private ReportBase() {
    }

    public static ReportBase getInstance() {
        return ReportBaseInstance.INSTANCE;
    }

    public void init() {
        LogUtil.i(TAG, "report init, model=" + getModel());
    }

    public String getModel() {
        return Build.MODEL;
    }

    /**
     * Adds openid, xid, appid, version and scene to the event's values; the caller's map is not changed.
     */
    public void report2Tdm(String event, Map<String, String> params) {
        TransceiverManager manager = TransceiverManager.getInstance();
        // The identity keys are put after copying params, so they overwrite any keys of the same
        // name that the caller passed.
        HashMap<String, String> values = new HashMap<>(params);
        values.put("openid", manager.openid);
        values.put("xid", manager.xid);
        values.put("appid", manager.appid);
        values.put("version", manager.version);
        values.put("scene", manager.scene);
        // The line is logged at INFO, so logcat shows it only while the level is INFO or lower.
        // The debug log file, once set, gets it at any level.
        LogUtil.i(TAG, String.format("report2Tdm %s %s", event, new JSONObject(values).toString()));
    }
}
