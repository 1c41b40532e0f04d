/*
 * Measures TCP connect time. After refreshing the manager's network info and resolving host once,
 * it times each connect attempt in milliseconds. It keeps the successes for min, max and average,
 * and logs every attempt into raw_info. The result map starts with every report key empty and is
 * filled as the run goes; errorCode and total time are set in finally on every path. intParam,
 * which the other probes in this package also call, reads every numeric param.
 */
package com.belmeno.tgpatask.transceivertool.command.detectnet;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * TCP connect probe: resolves host, then makes count connects to host:port, each bounded by
 * timeout ms. A refused or timed-out connect counts as lost ("-1" in raw_info).
 */
public class BoceTask extends TNetCommandTask {
    private static final String TAG = "ENQSDK";

    public BoceTask(String name, long taskid, String type, HashMap<String, String> data, String taskScene) {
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
        result.put("domain", "");
        result.put("port", "");
        result.put("server_addr", "");
        result.put("send_pkg", "");
        result.put("rece_pkg", "");
        result.put("min_rtt", "");
        result.put("max_rtt", "");
        result.put("avg_rtt", "");
        result.put("pkg_loss_rate", "");
        result.put("raw_info", "");
        result.put("dns_resolve_time", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    public void executeTask() {
        long t0 = System.currentTimeMillis();
        LogUtil.i(TAG, String.format("Taskid=%d Begin: msg=%s", this.taskID, this.data.toString()));
        try {
            TransceiverManager.getInstance().refreshNetworkInfo();
            String host = data.get("host");
            // A missing or non-positive port falls to 0, which checkParamValid rejects.
            int port = intParam(data, "port", 0);
            int count = intParam(data, "count", 3);
            int timeout = intParam(data, "timeout", 1000);
            result.put("domain", host);
            result.put("port", String.valueOf(port));
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("client_type", TransceiverManager.getInstance().netprottype);

            // Resolved once, so dns_resolve_time covers one lookup and every connect targets the
            // same address.
            long t2 = System.currentTimeMillis();
            InetAddress addr = InetAddress.getByName(host);
            result.put("dns_resolve_time", String.valueOf(System.currentTimeMillis() - t2));
            result.put("server_addr", addr.getHostAddress());

            ArrayList<String> rtts = new ArrayList<String>();
            float minRtt = 0, maxRtt = 0, sumRtt = 0;
            int received = 0;
            for (int i = 0; i < count; ++i) {
                Socket socket = new Socket();
                // nanoTime is monotonic, so the rtt is not skewed by wall-clock changes; the
                // division gives milliseconds with a fraction.
                long begin = System.nanoTime();
                try {
                    socket.connect(new InetSocketAddress(addr, port), timeout);
                    float rtt = (System.nanoTime() - begin) / 1000000f;
                    rtts.add(String.valueOf(rtt));
                    // received == 0 lets the first success set minRtt. maxRtt can start at 0
                    // because a measured rtt is never negative.
                    if (received == 0 || rtt < minRtt)
                        minRtt = rtt;
                    if (rtt > maxRtt)
                        maxRtt = rtt;
                    sumRtt += rtt;
                    received++;
                } catch (Exception e) {
                    // A failed attempt still counts as sent, and -1 keeps raw_info at one entry
                    // per attempt, in order. For example, count 3 with the middle attempt refused
                    // gives [12.3, -1, 11.8].
                    rtts.add("-1");
                    LogUtil.i(TAG, String.format("Taskid=%d connect failed:%s", this.taskID, e.toString()));
                } finally {
                    socket.close();
                }
            }
            result.put("send_pkg", String.valueOf(count));
            result.put("rece_pkg", String.valueOf(received));
            result.put("min_rtt", String.valueOf(minRtt));
            result.put("max_rtt", String.valueOf(maxRtt));
            // With no success, min, max and avg all stay 0.0 and the loss rate is 100.0.
            result.put("avg_rtt", String.valueOf(received == 0 ? 0 : sumRtt / received));
            // intParam makes count at least 1, so this can't divide by zero. For example, 3 sent
            // and 2 received gives 100 × 1 / 3 ≈ 33.33.
            result.put("pkg_loss_rate", String.valueOf(100f * (count - received) / count));
            result.put("raw_info", rtts.toString());
            // As for ping, DONE means the probes ran; lost connects show in the loss fields.
            this.errorCode = ErrorCode.SUCCESS.getKey();
            this.status = TaskStatus.DONE.getKey();
        } catch (UnknownHostException e) {
            this.status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
            LogUtil.e(TAG, String.format("Taskid=%d Fail:\n%s", this.taskID, e.toString()));
        } catch (Exception e) {
            this.status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(TAG, String.format("Taskid=%d Fail:\n%s", this.taskID, e.toString()));
        } finally {
            LogUtil.i(TAG, String.format("Taskid=%d End! ", this.taskID));
            result.put("event_code", String.valueOf(this.errorCode));
            result.put("event_total_time", String.valueOf(System.currentTimeMillis() - t0));
        }
    }

    /**
     * host is required and port must be 1..65535; count and timeout fall back to 3 and 1000 ms.
     */
    public boolean checkParamValid() {
        // A host needs only one character to pass; it is not resolved here.
        if (data == null || data.get("host") == null || data.get("host").length() < 1)
            return false;
        // intParam maps a missing or unparsable port to 0, so only 1..65535 pass; 70000 parses but
        // fails the bound.
        int port = intParam(data, "port", 0);
        return port >= 1 && port <= 65535;
    }

    /** The positive number under key, else def. */
    static int intParam(HashMap<String, String> data, String key, int def) {
        try {
            // Integer.parseInt throws on null and on non-digits, and both end at def; "0" or "-5"
            // also give def.
            int value = Integer.parseInt(data.get(key));
            return value > 0 ? value : def;
        } catch (Exception e) {
            return def;
        }
    }
}
