/*
 * Checks and stores the target and probe settings, then runs a native ping on the cached pool and
 * turns its semicolon-separated RTT list into summary figures for ILocalTask.answer. checkParam
 * writes host, count, interval and timeout onto the instance, and the queued AsyncTask reads them
 * later. For that reason checkParam must succeed before the task is queued, which executeLocalTask
 * ensures. The async step resolves the host first; a failed resolve answers ERROR_DATA_DNS_PARSE
 * with empty data and skips the ping.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.net.InetAddress;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Pings a host through NativeManager and answers min, max and average round-trip time and loss,
 * with the same data keys as UdpDetect.
 */
public class IcmpDetect implements ILocalTask {

    private static final String TAG = "ENQSDK";

    /**
     * Set by checkParam and read by AsyncTask.run on a pool thread.
     */
    String host;
    /**
     * A param overrides only the setting it names. An unset one keeps the field's current value,
     * which after an earlier call on the same instance is that call's value.
     */
    int count = ConfigConsts.DEFAULT_PING_COUNT;
    int interval = 1000;
    int timeout = 1000;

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
            int resCode = ErrorCode.SUCCESS.getKey();
            String detailDesc = "";
            JSONObject jsonData = new JSONObject();
            try {
                String ip = null;
                try {
                    // Gives the native ping a literal address; getByName also accepts an IP string
                    // as it is.
                    ip = InetAddress.getByName(host).getHostAddress();
                } catch (Exception e) {
                    resCode = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
                    detailDesc = "parse host failed";
                }
                if (ip != null) {
                    // "-1" (no reply) and "-10" (unusable address) entries count as lost.
                    String rtts = NativeManager.getInstance().ping(ip, "123456".getBytes(), count, interval, timeout);
                    float minTime = 0.0f, maxTime = 0.0f, sum = 0.0f;
                    int received = 0;
                    // Empty pieces, e.g. after a trailing ";", and negative entries are skipped,
                    // so received counts only replies.
                    for (String rtt : rtts.split(";")) {
                        if (rtt.length() < 1 || rtt.startsWith("-")) {
                            continue;
                        }
                        float rttFloat = Float.parseFloat(rtt);
                        // The first reply seeds minTime, since the 0.0 start would otherwise stay
                        // the minimum. maxTime can start at 0.0 because negative entries never
                        // reach it.
                        minTime = (received == 0 || rttFloat < minTime) ? rttFloat : minTime;
                        maxTime = Math.max(maxTime, rttFloat);
                        sum += rttFloat;
                        received++;
                    }
                    jsonData.put("ip", ip);
                    jsonData.put("raw_info", rtts);
                    jsonData.put("min_rtt", String.valueOf(minTime));
                    jsonData.put("max_rtt", String.valueOf(maxTime));
                    // With no reply the average is 0.0 rather than a division by zero. For
                    // example, RTTs 10, 20 and 30 give min 10.0, max 30.0 and avg 20.0.
                    jsonData.put("avg_rtt", String.valueOf(received == 0 ? 0.0f : sum / received));
                    // Integer arithmetic truncates: count 3 with 2 replies gives 100*1/3 = 33.
                    // checkParam keeps count at 1 or more, so this never divides by zero.
                    jsonData.put("pkg_loss_rate", String.valueOf(100 * (count - received) / count));
                    jsonData.put("send_pkg", String.valueOf(count));
                    jsonData.put("rece_pkg", String.valueOf(received));
                }

                // A failed resolve also reaches here, answering with the code set in the catch
                // above and empty data.
                ILocalTask.answer(rawData, uuid, customCallback, resCode, detailDesc, jsonData, w0);
            } catch (Exception e) {
                LogUtil.e(TAG, String.format("Exception:%s", e.toString()));
            }
        }
    }

    public IcmpDetect() {
    }

    @Override
    public int executeLocalTask(LocalTaskParam rawData, String uuid, VmpCallback callback) {
        // checkParam stores the settings the queued task reads, so it must run first.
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
        // The host must be at least 4 characters, as UdpDetect asks. count (1 to 200), interval
        // and timeout (ms, 1 or more) are optional; a value given must be a number in range.
        if (null == map.get("host") || map.get("host").length() < 4) {
            LogUtil.e(TAG, "invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        host = map.get("host");
        try {
            // A non-number throws and refuses the call; any setting parsed before the bad one
            // keeps its new value.
            count = map.containsKey("count") ? Integer.parseInt(map.get("count")) : count;
            interval = map.containsKey("interval") ? Integer.parseInt(map.get("interval")) : interval;
            timeout = map.containsKey("timeout") ? Integer.parseInt(map.get("timeout")) : timeout;
        } catch (NumberFormatException e) {
            LogUtil.e(TAG, "invalid count, interval or timeout");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        // Range check after parsing: for example, count 0 or 201 is refused while count 200
        // passes.
        if (count < 1 || count > 200 || interval < 1 || timeout < 1) {
            LogUtil.e(TAG, "invalid count, interval or timeout");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        return ErrorCode.SUCCESS.getKey();
    }
}
