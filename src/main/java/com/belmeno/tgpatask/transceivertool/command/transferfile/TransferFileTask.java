/*
 * Uploads a log file from the app's external files dir to the configured host and records the
 * outcome on the task. executeTask delegates to the static uploadLog, which writes file_size and
 * http_code into whichever map it is given. The constructor pre-seeds those two keys, so a run
 * that stops early still reports them. The returned error code alone decides the status. uploadLog
 * catches exceptions around the HTTP exchange and the reply parsing itself, which is why
 * executeTask has no try block of its own.
 */
package com.belmeno.tgpatask.transceivertool.command.transferfile;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Uploads the SDK log (ENQSDK/enq.log under the external files dir, written while debug logging
 * is on) to the server. uploadLog is shared with the local "log" command.
 */
public class TransferFileTask extends TNetCommandTask {
    private static final String TAG = "ENQSDK";

    public TransferFileTask(String name, long taskid, String type, HashMap<String, String> data, String taskScene) {
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskid;
        this.type = type;
        this.data = new HashMap<String, String>();
        this.data.putAll(data);
        this.result = new HashMap<String, String>();
        result.put("taskScene", this.taskScene);
        result.put("taskid", String.valueOf(this.taskID));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", this.name);
        // Defaults that stay when uploadLog returns before setting them: a missing log file leaves
        // file_size "0" and http_code "-1".
        result.put("file_size", "0");
        result.put("http_code", "-1");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    public void executeTask() {
        long t0 = System.currentTimeMillis();
        LogUtil.i(TAG, String.format("Taskid=%d Begin: msg=%s", this.taskID, this.data.toString()));
        // The numeric taskID is passed as text and ends up in the upload URL's taskid query
        // parameter, e.g. 42 gives "?taskid=42".
        this.errorCode = uploadLog(String.valueOf(this.taskID), result);
        // Only SUCCESS (0) gives DONE; every other code, e.g. 1301 for an empty reply, gives
        // FAILED.
        this.status = this.errorCode == ErrorCode.SUCCESS.getKey() ? TaskStatus.DONE.getKey() : TaskStatus.FAILED.getKey();
        LogUtil.i(TAG, String.format("Taskid=%d End! ", this.taskID));
        result.put("event_code", String.valueOf(this.errorCode));
        result.put("event_total_time", String.valueOf(System.currentTimeMillis() - t0));
    }

    public boolean checkParamValid() {
        return true;
    }

    /**
     * POSTs the SDK log to https://host/enq/upload?taskid=taskId and puts file_size (bytes sent) and
     * http_code into out. Returns SUCCESS when the server answers {"code":0}; no log file gives
     * ERROR_PARAM_TASK_INVALID, no reply ERROR_HTTP_RESP_NULL, any other reply ERROR_HTTP_RESP_INVALID.
     */
    public static int uploadLog(String taskId, HashMap<String, String> out) {
        // The path is built as <external files dir>/ENQSDK/enq.log.
        String path = String.format("%s/ENQSDK/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), "enq.log");
        // The whole file is read into one string. null stops here, before any network call, with
        // ERROR_PARAM_TASK_INVALID.
        String log = FileUtil.getStringFromFile(path);
        if (log == null) {
            LogUtil.e(TAG, "no log file: " + path);
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        // getBytes() with no argument uses the platform default charset (UTF-8 on Android), so
        // non-ASCII text counts more bytes than characters; e.g. "é" counts as 2.
        out.put("file_size", String.valueOf(log.getBytes().length));
        String url = String.format("https://%s/enq/upload?taskid=%s", TransceiverManager.getInstance().getBaseConfig().getHost(), taskId);
        HttpUtil httpUtil = new HttpUtil();
        // A connection must open within 3 s; reading the reply may take up to 10 s.
        httpUtil.setConnectTimeout(3000);
        httpUtil.setReadTimeout(10000);
        try {
            HashMap<String, String> httpRet = httpUtil.postWithCode(url, log);
            // The code is stored as HttpUtil returns it under "httpCode", before the body is
            // checked, so it is kept even when the body is rejected.
            out.put("http_code", httpRet.get("httpCode"));
            String resp = httpRet.get("respData");
            LogUtil.i(TAG, String.format("upload %s response:%s", path, resp));
            if (resp == null)
                return ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
            // {"code":0} gives SUCCESS and {"code":3} gives ERROR_HTTP_RESP_INVALID. A body that
            // is not JSON or has no integer code throws, and the catch reports it with the same
            // code.
            return new JSONObject(resp).getInt("code") == 0 ? ErrorCode.SUCCESS.getKey() : ErrorCode.ERROR_HTTP_RESP_INVALID.getKey();
        } catch (Exception e) {
            LogUtil.e(TAG, String.format("upload failed:%s", e.toString()));
            return ErrorCode.ERROR_HTTP_RESP_INVALID.getKey();
        }
    }
}
