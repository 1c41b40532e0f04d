/*
 * Resolves the stored host with NetUtil.getIPByLocalDns on the cached pool and answers the address
 * list, host and elapsed time through ILocalTask.answer. checkParam sets host on the instance and
 * the queued AsyncTask reads it, so checkParam must succeed first, which executeLocalTask ensures.
 * An empty result is answered as ERROR_DATA_DNS_PARSE, with the same data fields still filled.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resolves a host with the local resolver and answers its addresses and the resolve time.
 */
public class LocalDns implements ILocalTask {

    private static final String TAG = "ENQSDK";

    /**
     * Written by checkParam and read by AsyncTask.run on a pool thread.
     */
    String host;

    private class AsyncTask implements Runnable {
        private VmpCallback customCallback;
        private LocalTaskParam rawData;
        private String uuid;

        AsyncTask(LocalTaskParam raw, String uuid, VmpCallback callback) {
            rawData = raw;
            this.uuid = uuid;
            customCallback = callback;
        }

        @Override
        public void run() {
            // Also the start of resolve_time below, which covers the lookup plus the two JSON puts
            // before it.
            long w0 = System.currentTimeMillis();
            int resCode = ErrorCode.SUCCESS.getKey();
            String detailDesc = "";
            JSONObject jsonData = new JSONObject();
            try {
                ArrayList<String> ips = NetUtil.getIPByLocalDns(host);
                jsonData.put("host", host);
                jsonData.put("ip", new JSONArray(ips));
                // Milliseconds as a string; for example, a lookup that took 42 ms gives "42".
                jsonData.put("resolve_time", String.valueOf(System.currentTimeMillis() - w0));
                // An empty list still fills data, so the answer shows which host failed, with "ip"
                // as [].
                if (ips.isEmpty()) {
                    resCode = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
                    detailDesc = "resolve failed";
                }

                ILocalTask.answer(rawData, uuid, customCallback, resCode, detailDesc, jsonData, w0);
            } catch (Exception e) {
                // Only logged; if this happens before answer, the callback gets no answer and no
                // report is written.
                LogUtil.e(TAG, String.format("Exception:%s", e.toString()));
            }
        }
    }

    public LocalDns() {
    }

    @Override
    public int executeLocalTask(LocalTaskParam rawData, String uuid, VmpCallback callback) {
        int res = checkParam(rawData.param);
        if (res != ErrorCode.SUCCESS.getKey())
            return res;

        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(new AsyncTask(rawData, uuid, callback));
        return ErrorCode.SUCCESS.getKey();
    }

    @Override
    public int checkParam(HashMap<String, String> map) {
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(TAG, "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        // The host must be at least 4 characters, as UdpDetect asks.
        if (null == map.get("host") || map.get("host").length() < 4) {
            LogUtil.e(TAG, "invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        // Stored only after the check passes, so a refused call leaves the previous host in place.
        host = map.get("host");
        return ErrorCode.SUCCESS.getKey();
    }
}
