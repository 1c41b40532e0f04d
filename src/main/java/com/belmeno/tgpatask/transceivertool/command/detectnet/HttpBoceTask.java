/*
 * Performs a single GET, records the refreshed network type, then drains the body only to count
 * its bytes. Results are preset to http_code -1 and recv_size 0, so those stay when the request
 * fails before they are written. Any IOException counts as a completed probe with a no-reply code,
 * while other exceptions mark the task failed. The finally block disconnects and stamps event_code
 * and time either way.
 */
package com.belmeno.tgpatask.transceivertool.command.detectnet;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * HTTP probe: one GET of url (timeout ms for connect and for read). http_code is -1 when no
 * reply came; recv_size counts the body bytes read, of an error body too.
 */
public class HttpBoceTask extends TNetCommandTask {
    private static final String TAG = "ENQSDK";

    public HttpBoceTask(String name, long taskid, String type, HashMap<String, String> data, String taskScene) {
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
        result.put("network_type", "");
        result.put("client_type", "");
        result.put("url", "");
        result.put("http_code", "-1");
        result.put("recv_size", "0");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    public void executeTask() {
        long t0 = System.currentTimeMillis();
        LogUtil.i(TAG, String.format("Taskid=%d Begin: msg=%s", this.taskID, this.data.toString()));
        HttpURLConnection conn = null;
        try {
            TransceiverManager.getInstance().refreshNetworkInfo();
            // The same timeout applies to connect and read, with a default of 5000 ms when it is
            // missing or not positive.
            int timeout = BoceTask.intParam(data, "timeout", 5000);
            result.put("url", data.get("url"));
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("client_type", TransceiverManager.getInstance().netprottype);

            conn = (HttpURLConnection) new URL(data.get("url")).openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod("GET");
            // Sends the request and blocks for the status line; a refused or timed-out connection
            // throws IOException here.
            int httpCode = conn.getResponseCode();
            result.put("http_code", String.valueOf(httpCode));
            // Codes of 400 and up carry their body on the error stream, which may be null; the
            // check below covers that.
            InputStream in = httpCode < 400 ? conn.getInputStream() : conn.getErrorStream();
            long size = 0;
            if (in != null) {
                byte[] buf = new byte[4096];
                int n;
                // Bytes are counted and dropped; read returns -1 at the end, which stops the loop.
                while ((n = in.read(buf)) > 0)
                    size += n;
                in.close();
            }
            result.put("recv_size", String.valueOf(size));
            this.errorCode = ErrorCode.SUCCESS.getKey();
            this.status = TaskStatus.DONE.getKey();
        } catch (IOException e) {
            // No (complete) reply: the probe ran and its outcome is this code.
            this.status = TaskStatus.DONE.getKey();
            // If the read breaks after the status arrived, http_code keeps the real code while
            // recv_size stays 0. An unparsable url also lands here, since MalformedURLException is
            // an IOException.
            this.errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
            LogUtil.e(TAG, String.format("Taskid=%d no reply:\n%s", this.taskID, e.toString()));
        } catch (Exception e) {
            // Any exception that is not an IOException marks the task FAILED instead.
            this.status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(TAG, String.format("Taskid=%d Fail:\n%s", this.taskID, e.toString()));
        } finally {
            // Runs on every path, including a failure before openConnection, when conn is still
            // null.
            if (conn != null)
                conn.disconnect();
            LogUtil.i(TAG, String.format("Taskid=%d End! ", this.taskID));
            result.put("event_code", String.valueOf(this.errorCode));
            result.put("event_total_time", String.valueOf(System.currentTimeMillis() - t0));
        }
    }

    /**
     * url must be an http or https address.
     */
    public boolean checkParamValid() {
        if (data == null || data.get("url") == null)
            return false;
        String url = data.get("url").toLowerCase();
        return url.startsWith("http://") || url.startsWith("https://");
    }
}
