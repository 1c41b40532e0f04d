/*
 * executeLocalTask validates parameters with checkParam and hands a new AsyncTask to the shared
 * cached thread pool, returning at once; a failed check returns its error code and no task is
 * started. The task resolves the host on a helper thread and sends count UDP probes through
 * NetUtil.sendUDPClient. It computes statistics from the returned strings, passes a "localTaskApi"
 * JSON result to the callback and reports the run through report2Tdm with its code and elapsed
 * time.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Sends UDP probes to a host and reports min, max and average round-trip time and loss. checkParam
 * stores the parsed parameters on this instance, and each task takes its own copy of them when it
 * is made, so a later call cannot change a task that is still running.
 */
public class UdpDetect implements ILocalTask {

    private static final String TAG = "ENQSDK";

    /**
     * These fields hold the last values checkParam stored. timeout keeps its previous value
     * whenever a call's timeout is missing or out of range, because checkParam does not fail for
     * it.
     */
    String  host;
    int     port = 80;
    int    count = 3;
    int    timeout = 200;
    String content = "123";




    private class AsyncTask implements Runnable{
        /**
         * Written by the resolver thread and read only after the 2-second wait in run.
         */
        private InetAddress targetIp; //要访问的目标IP
        private VmpCallback customCallback;
        /**
         * Stays SUCCESS unless DNS fails or an exception is caught; the finally block reports
         * whichever code it ends with.
         */
        private int resCode = ErrorCode.SUCCESS.getKey();
        private LocalTaskParam rawData;
        private String uuid;
        private final String host = UdpDetect.this.host, content = UdpDetect.this.content;
        private final int port = UdpDetect.this.port, count = UdpDetect.this.count, timeout = UdpDetect.this.timeout;

        AsyncTask(LocalTaskParam raw, String uuid, VmpCallback callback){
            rawData = raw;
            this.uuid = uuid;
            customCallback = callback;
        }



        @Override
        public void run() {

            JSONObject jsonRoot = new JSONObject();
            JSONObject jsonApi = new JSONObject();
            JSONObject jsonData = new JSONObject();
            String detailDesc = "";
            float minTime = 0.0f;
            float maxTime = 0.0f;
            float avgTime = 0.0f;
            int pkgReceived = 0;
            int pkgLossRate = 0;
            String rtts = "";
            // Taken before host resolution, so executeTime includes the fixed 2-second wait.
            long beginTime = System.currentTimeMillis();
            try {

                TransceiverManager.getInstance().refreshNetworkInfo();
                Thread parseHost = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            targetIp = InetAddress.getByName(host);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                parseHost.start();
                // give host resolution a fixed time window
                Thread.sleep(2000);
                // The wait always lasts the full 2 s, even when resolution finishes at once. A
                // lookup that is still running, or one that threw, fails the task with the DNS
                // code. The return still runs the finally block, so the failure is reported with
                // empty data.
                if (parseHost.isAlive() || null == targetIp) {
                    resCode = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
                    LogUtil.e(TAG, "parse host timeout or failed");
                    detailDesc = "detect failed response:null";
                    return;
                }

                // The result has one string per probe; an empty string or "-1" marks a probe that
                // got no reply.
                ArrayList<String> rttsList = NetUtil.sendUDPClient(targetIp.getHostAddress(), port,count,content, timeout);
                pkgReceived = 0;
                for (String rttStr : rttsList) {
                    // Lost probes are kept as-is in raw_info but add nothing to the count or the
                    // timings.
                    if (rttStr.length() < 1 || rttStr.compareToIgnoreCase("-1") == 0) {
                        rtts = String.format("%s%s ", rtts, rttStr);

                        continue;
                    }

                    float rttFloat = Float.parseFloat(rttStr);
                    rtts = String.format("%s%.3f ", rtts, rttFloat);

                    pkgReceived += 1;
                    // minTime starts at 0, which also means unset, so the first received value
                    // always replaces it.
                    if (minTime > rttFloat || minTime == 0.0f)
                        minTime = rttFloat;

                    if (maxTime < rttFloat)
                        maxTime = rttFloat;

                    avgTime = avgTime + rttFloat;
                }

                // The average covers received probes only: replies of 10 and 20 plus one lost
                // probe give 15.0 with pkgReceived 2.
                avgTime = (0 == pkgReceived ? 0 : avgTime / pkgReceived);
                // An integer percentage, truncated: count 3 with 2 received gives 100*1/3 = 33.
                pkgLossRate = (count == 0 ? 0 : 100 * (count - pkgReceived) / count);


                // Lost entries are shown as "-1.000" to match the three-decimal form of received
                // values, so "12.345 -1" becomes "12.345 -1.000".
                rtts = rtts.trim().replaceAll("-1", "-1.000");
                jsonData.put("ip", targetIp.getHostAddress());
                jsonData.put("raw_info", rtts);
                jsonData.put("min_rtt", String.valueOf(minTime));
                jsonData.put("max_rtt", String.valueOf(maxTime));
                jsonData.put("avg_rtt", String.valueOf(avgTime));
                jsonData.put("pkg_loss_rate", String.valueOf(pkgLossRate));
                jsonData.put("send_pkg", String.valueOf(count));
                jsonData.put("rece_pkg", String.valueOf(pkgReceived));

                LogUtil.i(TAG,String.format("remote server response:%s", rttsList));

            }catch (Exception e){
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                detailDesc = e.toString();
                LogUtil.e(TAG, String.format("Exception:%s", e.toString()));
            }finally {
                // Both branches send the same callback JSON and the same report. The JSON carries
                // resCode, detailDesc and whatever jsonData holds, which is empty when the failure
                // came before the statistics were stored.
                if (resCode==ErrorCode.SUCCESS.getKey()){
                    try{
                        jsonApi.put("code", resCode);
                        jsonApi.put("msg", detailDesc);
                        jsonApi.put("param", LocalTaskParam.generateJsonStr(rawData));
                        jsonApi.put("data", jsonData);
                        jsonApi.put( "cmd", rawData.cmd);

                        jsonRoot.put("localTaskApi", jsonApi);

                        if (null!=customCallback){
                            customCallback.notifySystemInfo(jsonRoot.toString());
                        }

                        // Elapsed time from beginTime to the moment the result is reported, in
                        // milliseconds.
                        long useTime = System.currentTimeMillis() - beginTime;
                        HashMap<String, String> msg = new HashMap<String, String>();
                        msg.put("type", rawData.type);
                        msg.put("cmd", rawData.cmd);
                        msg.put("name", rawData.name);
                        msg.put("param", LocalTaskParam.generateJsonStr(rawData));
                        msg.put("taskUuid", uuid);
                        // invokeCode is always sent empty from this task.
                        msg.put("invokeCode", "");
                        msg.put("executeCode", String.valueOf(resCode));
                        msg.put("executeTime",String.valueOf(useTime));
                        msg.put("executeResult", jsonData.toString());
                        ReportBase.getInstance().report2Tdm("localTaskApi", msg);
                    }
                    catch (Exception e){
                        LogUtil.e(TAG, String.format("Exception:%s", e.toString()));
                        e.printStackTrace();
                    }
                }
                else {
                    try {
                        jsonApi.put("code", resCode);
                        jsonApi.put("msg", detailDesc);
                        jsonApi.put("param", LocalTaskParam.generateJsonStr(rawData));
                        jsonApi.put("data", jsonData);
                        jsonApi.put( "cmd", rawData.cmd);
                        jsonRoot.put("localTaskApi", jsonApi);

                        if (null!=customCallback){
                            customCallback.notifySystemInfo(jsonRoot.toString());
                        }

                        long useTime = System.currentTimeMillis() - beginTime;
                        HashMap<String, String> msg = new HashMap<String, String>();
                        msg.put("type", rawData.type);
                        msg.put("cmd", rawData.cmd);
                        msg.put("name", rawData.name);
                        msg.put("param", LocalTaskParam.generateJsonStr(rawData));
                        msg.put("taskUuid", uuid);
                        msg.put("invokeCode", "");
                        msg.put("executeCode", String.valueOf(resCode));
                        msg.put("executeTime",String.valueOf(useTime));
                        msg.put("executeResult", jsonData.toString());
                        ReportBase.getInstance().report2Tdm("localTaskApi", msg);
                    }
                    catch (Exception e){
                        LogUtil.e(TAG, String.format("Exception:%s", e.toString()));
                        e.printStackTrace();
                    }
                }
            }
        }
    }




    public UdpDetect(){
    }

    @Override
    public synchronized int executeLocalTask(LocalTaskParam rawData, String uuid, VmpCallback callback) {
        int res = checkParam(rawData.param);
        if (res!=ErrorCode.SUCCESS.getKey())
            return res;

        AsyncTask asyncTask = new AsyncTask(rawData, uuid, callback);
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(asyncTask);
        return ErrorCode.SUCCESS.getKey();
    }

    @Override
    public int checkParam(HashMap<String, String> map) {
        do {
            if (TransceiverManager.getInstance().getAppContext() == null)
            {
                LogUtil.e(TAG,"please init first");
                return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
            }

            if (null == map.get("host") || map.get("host").length() < 4){
                LogUtil.e(TAG,"invalid host");
                break;
            }
            host = map.get("host");

            try{
                // A missing or non-numeric port makes parseInt throw and fails the check, as does
                // a value outside 1 to 65535.
                int parsedPort = Integer.parseInt(map.get("port"));
                if (parsedPort>65535 || parsedPort<1){
                    LogUtil.e(TAG,"invalid port");
                    break;
                }
                else
                    port = parsedPort;
            }
            catch (Exception e){
                LogUtil.e(TAG,"invalid port");
                break;
            }

            try{
                // A missing count is written into the caller's map as "1", so the map carries it
                // after the call.
                if (!map.containsKey("count"))
                    map.put("count", "1");

                int parsedCount=Integer.parseInt(map.get("count"));
                if (parsedCount<=200 && parsedCount>=1)
                    count = parsedCount;
                else{
                    LogUtil.e(TAG,"invalid count");
                    break;
                }
            }
            catch (Exception e){
                LogUtil.e(TAG,"invalid count");
                break;
            }

            try{
                // Accepted only from 2 to 1499. Anything else, including a missing value that
                // makes parseInt throw, keeps the current timeout and does not fail the check.
                int parsedTimeout = Integer.parseInt(map.get("timeout"));
                if (parsedTimeout<1500 && parsedTimeout>1)
                    timeout = parsedTimeout;
            }catch (Exception e){
                e.printStackTrace();
            }

            if (null == map.get("content") || map.get("content").length() < 2 || map.get("content").length() > 60000){
                LogUtil.e(TAG,"invalid content");
                break;
            }
            content = map.get("content");


            return ErrorCode.SUCCESS.getKey();

        }while (false);

        return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
    }


}
