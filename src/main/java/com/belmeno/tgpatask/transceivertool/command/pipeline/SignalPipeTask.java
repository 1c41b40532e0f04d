/*
 * Passes a task's data map to a callback held by the TransceiverManager singleton, as one JSON
 * object string, and records the outcome in the inherited status, errorCode and result fields. The
 * constructor copies the incoming map. It also seeds result with identifying fields and empty
 * event_code and event_total_time slots. executeTask fills those two slots in its finally block on
 * every path, including the early return when no callback is set.
 */
package com.belmeno.tgpatask.transceivertool.command.pipeline;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Hands the server's message (msg, as a JSON object) to the game through the callback it
 * registered; without one the task fails with ERROR_DATA_INIT_INVALID.
 */
public class SignalPipeTask extends TNetCommandTask {
    private static final String TAG = "ENQSDK";

    public SignalPipeTask(String name, long taskid, String type, HashMap<String, String> data, String taskScene) {
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskid;
        this.type = type;
        // The caller's map is copied into a new HashMap, so later changes to it do not alter the
        // message this task sends.
        this.data = new HashMap<String, String>();
        this.data.putAll(data);
        this.result = new HashMap<String, String>();
        result.put("taskScene", this.taskScene);
        result.put("taskid", String.valueOf(this.taskID));
        // Each task instance gets its own event_id when it is built, not when it runs.
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", this.name);
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    public void executeTask() {
        long t0 = System.currentTimeMillis();
        LogUtil.i(TAG, String.format("Taskid=%d Begin: msg=%s", this.taskID, this.data.toString()));
        try {
            // The callback is read once per run, so one registered after this line is not used
            // until the next task.
            VmpCallback callback = TransceiverManager.getInstance().signalPipeCallback;
            if (callback == null) {
                LogUtil.e(TAG, String.format("Taskid=%d Fail: no callback registered", this.taskID));
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
                // This return still runs the finally block, so event_code becomes "1201" and the
                // elapsed time is recorded.
                return;
            }
            callback.notifySystemInfo(new JSONObject(data).toString());
            this.errorCode = ErrorCode.SUCCESS.getKey();
            this.status = TaskStatus.DONE.getKey();
        } catch (Exception e) {
            this.status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(TAG, String.format("Taskid=%d Fail:\n%s", this.taskID, e.toString()));
        } finally {
            LogUtil.i(TAG, String.format("Taskid=%d End! ", this.taskID));
            result.put("event_code", String.valueOf(this.errorCode));
            // Milliseconds of wall-clock time since t0, including the time spent inside the
            // callback.
            result.put("event_total_time", String.valueOf(System.currentTimeMillis() - t0));
        }
    }

    public boolean checkParamValid() {
        // No key in data is required, so every map passes, including an empty one, which is sent
        // as {}.
        return true;
    }
}
