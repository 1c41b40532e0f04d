/*
 * Relays the caller's params to the server and hands the JSON reply back through
 * ILocalTask.answer. executeLocalTask checks only that the SDK has an app context, then queues an
 * AsyncTask on the cached pool and returns SUCCESS before the request starts. The task builds the
 * URL from the configured host, posts, sorts the reply into success, null or non-JSON, and answers
 * once. Nothing is shared between runs: each AsyncTask carries its own param, uuid and callback.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the game's param as JSON to https://<host>/enq/customPipe and answers the reply as data.
 */
public class CustomPipe implements ILocalTask {

    private static final String TAG = "ENQSDK";

    /**
     * Holds one call's param, uuid and callback, so several commands queued on one CustomPipe keep
     * their own values.
     */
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
            // Start time that answer subtracts from the finish time to report executeTime.
            long w0 = System.currentTimeMillis();
            int resCode = ErrorCode.SUCCESS.getKey();
            String detailDesc = "";
            JSONObject jsonData = new JSONObject();
            try {
                String url = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/customPipe");
                HttpUtil httpUtil = new HttpUtil();
                // Both limits are 3000 ms, tighter than HttpUtil's 5000 ms defaults.
                httpUtil.setConnectTimeout(3000);
                httpUtil.setReadTimeout(3000);
                // The param map becomes a flat JSON object of string values, e.g. {"k":"v"}. post
                // gives null for a non-200 status, an empty body or any failure, and the next
                // branch answers all of these as ERROR_HTTP_RESP_NULL.
                String rlt = httpUtil.post(url, new JSONObject(rawData.param).toString());
                if (rlt == null) {
                    resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    detailDesc = "response is null";
                } else {
                    try {
                        jsonData = new JSONObject(rlt);
                    } catch (JSONException e) {
                        resCode = ErrorCode.ERROR_HTTP_RESP_INVALID.getKey();
                        // Data stays the empty object made above, so the answer still carries a
                        // valid data field.
                        detailDesc = "response is not json";
                    }
                }

                ILocalTask.answer(rawData, uuid, customCallback, resCode, detailDesc, jsonData, w0);
            } catch (Exception e) {
                // A failure before answer, such as while building the URL, is only logged, and the
                // callback then gets no answer.
                LogUtil.e(TAG, String.format("Exception:%s", e.toString()));
            }
        }
    }

    public CustomPipe() {
    }

    @Override
    public int executeLocalTask(LocalTaskParam rawData, String uuid, VmpCallback callback) {
        // Only the init state is checked; the param map is passed to the server as it is.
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
        return ErrorCode.SUCCESS.getKey();
    }
}
