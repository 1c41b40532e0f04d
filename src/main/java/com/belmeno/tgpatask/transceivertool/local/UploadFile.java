/*
 * Runs TransferFileTask.uploadLog on the cached pool with the task uuid and answers its result
 * code and output map through ILocalTask.answer. executeLocalTask refuses only an uninitialised
 * SDK; otherwise it queues the task and returns SUCCESS before the upload starts. Each AsyncTask
 * carries its own param, uuid and callback, and the class keeps no other state.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.command.transferfile.TransferFileTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Uploads the SDK log (the "log" local command) with the routine of the "log" probe task, the
 * task uuid standing for the task id. Answers the callback once and reports once.
 */
public class UploadFile implements ILocalTask {

    private static final String TAG = "ENQSDK";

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
            long w0 = System.currentTimeMillis();
            HashMap<String, String> out = new HashMap<String, String>();
            // uploadLog fills out with its result fields and returns the code. The call sits
            // outside the try, so an exception from it skips both the answer and the report.
            int resCode = TransferFileTask.uploadLog(uuid, out);
            try {
                // Every non-SUCCESS code gets the same "upload failed" message; only the code
                // tells the cause apart.
                String detailDesc = resCode == ErrorCode.SUCCESS.getKey() ? "" : "upload failed";
                // The output map becomes the data object; for example, an empty map gives {}.
                ILocalTask.answer(rawData, uuid, customCallback, resCode, detailDesc, new JSONObject(out), w0);
            } catch (Exception e) {
                LogUtil.e(TAG, String.format("Exception:%s", e.toString()));
            }
        }
    }

    public UploadFile() {
    }

    @Override
    public int executeLocalTask(LocalTaskParam rawData, String uuid, VmpCallback callback) {
        int res = checkParam(rawData.param);
        if (res != ErrorCode.SUCCESS.getKey())
            return res;

        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(new AsyncTask(rawData, uuid, callback));
        return ErrorCode.SUCCESS.getKey();
    }

    /** The upload needs no parameter, only an initialised SDK. */
    @Override
    public int checkParam(HashMap<String, String> map) {
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(TAG, "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        return ErrorCode.SUCCESS.getKey();
    }
}
