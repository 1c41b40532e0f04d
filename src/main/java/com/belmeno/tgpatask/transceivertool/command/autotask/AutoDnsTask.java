/*
 * Makes one request to the SDK's server and writes the two resolver addresses it returns into the
 * shared TransceiverManager fields. The same values go into the task's result map for reporting.
 * The result map is pre-filled with every key, so a failed run still reports the full set. The
 * finally block stamps event_code and total time on every path.
 */
package com.belmeno.tgpatask.transceivertool.command.autotask;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Asks the server which local DNS resolvers looked up the random name (randomUrl), queued by
 * AutoInitTask once that name resolved, and keeps them as the manager's localDns4/localDns6.
 */
public class AutoDnsTask extends TNetCommandTask {
    private static final String TAG = "ENQSDK";

    public AutoDnsTask(String name, long taskid, String type, HashMap<String, String> data, String taskScene) {
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskid;
        this.type = type;
        // A copy, so later changes to the caller's map do not reach the task.
        this.data = new HashMap<String, String>();
        this.data.putAll(data);
        this.result = new HashMap<String, String>();
        result.put("taskScene", this.taskScene);
        result.put("taskid", String.valueOf(this.taskID));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", this.name);
        result.put("domain", "");
        result.put("ldns4", "");
        result.put("ldns6", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    public void executeTask() {
        long t0 = System.currentTimeMillis();
        TransceiverManager manager = TransceiverManager.getInstance();
        LogUtil.i(TAG, String.format("Taskid=%d Begin: randomUrl=%s", this.taskID, manager.randomUrl));
        try {
            result.put("domain", manager.randomUrl);
            HttpUtil httpUtil = new HttpUtil();
            httpUtil.setConnectTimeout(3000);
            httpUtil.setReadTimeout(3000);
            // Allows 3 s each for connect and read; randomUrl goes into the query as is.
            String resp = httpUtil.get(String.format("https://%s/enq/ldns?domain=%s", manager.getBaseConfig().getHost(), manager.randomUrl));
            LogUtil.i(TAG, String.format("ldns response:%s", resp));
            if (resp == null) {
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                // The finally block still runs on this return, so event_code records the
                // null-reply code.
                return;
            }
            JSONObject json = new JSONObject(resp);
            // optString gives an empty string for a missing key, so an answer without ldns6 clears
            // any earlier localDns6. A reply that fails to parse leaves both fields with their old
            // values.
            manager.localDns4 = json.optString("ldns4");
            manager.localDns6 = json.optString("ldns6");
            result.put("ldns4", manager.localDns4);
            result.put("ldns6", manager.localDns6);
            this.errorCode = ErrorCode.SUCCESS.getKey();
            this.status = TaskStatus.DONE.getKey();
        } catch (Exception e) {
            this.status = TaskStatus.FAILED.getKey();
            // Reached by, among other errors, a reply that is not JSON.
            this.errorCode = ErrorCode.ERROR_HTTP_RESP_INVALID.getKey();
            LogUtil.e(TAG, String.format("Taskid=%d Fail:\n%s", this.taskID, e.toString()));
        } finally {
            LogUtil.i(TAG, String.format("Taskid=%d End! ", this.taskID));
            result.put("event_code", String.valueOf(this.errorCode));
            result.put("event_total_time", String.valueOf(System.currentTimeMillis() - t0));
        }
    }

    public boolean checkParamValid() {
        // No params are read; the task uses the manager's randomUrl and host.
        return true;
    }
}
