package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

/**
 * The game's latency monitor (localMonitor ping/icmp): one PingMonitor that sends each round's RTTs
 * to the callback.
 */
public class NetLatencyMonitor {
    private static final String TAG = "ENQSDK";

    /**
     * There is one PingMonitor for the process, so stop always acts on the monitor that the last
     * start used.
     */
    private final PingMonitor pingMonitor = new PingMonitor();

    private static class NetLatencyMonitorInstance {
        private static final NetLatencyMonitor INSTANCE = new NetLatencyMonitor();
    }

    private NetLatencyMonitor() {
    }

    public static NetLatencyMonitor getInstance() {
        return NetLatencyMonitorInstance.INSTANCE;
    }

    /**
     * param: "ip", "duration" (s, 1 to 3600), "freq" (ms, 5 to 2000: the bounds QosService keeps
     * for the server's monitor values), optional "extendData" carried into each report.
     */
    public int start(LocalTaskParam taskParam, VmpCallback cb) {
        String ip = taskParam.param.get("ip");
        int duration;
        int freq;
        try {
            // A missing "duration" or "freq" reaches parseInt as null, which throws and is
            // answered as an invalid parameter.
            duration = Integer.parseInt(taskParam.param.get("duration"));
            freq = Integer.parseInt(taskParam.param.get("freq"));
        } catch (NumberFormatException e) {
            LogUtil.e(TAG, "invalid duration or freq");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        if (ip == null || ip.length() < 4 || duration < 1 || duration > 3600 || freq < 5 || freq > 2000) {
            LogUtil.e(TAG, "invalid ip, duration or freq");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        // Without "extendData", the reports carry an empty string.
        String extendData = taskParam.param.containsKey("extendData") ? taskParam.param.get("extendData") : "";
        // The code from startMonitor is returned unchanged.
        return pingMonitor.startMonitor(ip, extendData, cb, duration, freq);
    }

    public void stop() {
        pingMonitor.stopMonitor();
    }
}
