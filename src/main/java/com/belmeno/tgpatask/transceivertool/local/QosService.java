/*
 * Keeps track of network quality-of-service grants per destination IP. A start request asks the
 * enq/startQos server for a grant, records the returned ip-to-instance ids with an expiry in
 * ipQoSInfoMap, mirrors that map into a JSON file under the external files dir, and can launch a
 * PingMonitor per ip. Stop requests cancel grants through enq/stopQos using the in-memory map,
 * while clearHistoryQos cancels those listed in the file. startQosApp and stopQosApp only validate
 * input and return at once; the network work runs on new threads, and results go out through
 * signalPipeCallback and report2Tdm. cancelQosAll, addQosInfo, rsyncQosRecord and the monitor
 * start synchronize on the instance, so they do not interleave with each other.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.json.QosStrategyReq;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.BaseStationManager;
import com.belmeno.tgpatask.transceivertool.util.DateUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QosService {
    /**
     * Holder class: the JVM creates INSTANCE once, on the first access to getInstance.
     */
    private static class QosServiceInstance {
        private static final QosService INSTANCE = new QosService();
    }

    /**
     * Token from the last successful refreshSecurityToken; it stays empty until then and is left
     * unchanged when a refresh fails.
     */
    private String securityToken = "";
    /**
     * nonce and mdatetime are regenerated together with the token, and are null before the first
     * successful refresh.
     */
    private String nonce;
    private String mdatetime;
    /**
     * Server uuid and tag of the latest start; cancelQosAll and clearHistoryQos empty them.
     */
    private String qosEventId = "";
    private String qosEventTag = "";

    public String getQosEventId() {
        return qosEventId;
    }

    public String getQosEventTag() {
        return qosEventTag;
    }

    public void setQosEventId(String qosEventId) {
        this.qosEventId = qosEventId;
    }

    public void setQosEventTag(String qosEventTag) {
        this.qosEventTag = qosEventTag;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    // ip -> {"correlationId":"", "qosType":"", "endTimeStamp":unix_timestamp}; the ping monitors'
    // workers read it while a start or stop thread changes it. Grants are recorded and cancelled,
    // and monitors tracked, under this service's lock.
    private ConcurrentHashMap<String, JSONObject> ipQoSInfoMap;
    /**
     * ip -> ping monitor started after a grant. It is a plain HashMap, so it is read and written
     * only inside blocks synchronized on this instance.
     */
    private HashMap<String, PingMonitor> ipPingMonitorInfoMap;

    /**
     * Returns the holder's instance; the public constructor can still create separate instances
     * that share none of this state.
     */
    public static QosService getInstance() {
        return QosServiceInstance.INSTANCE;
    }

    /**
     * Both maps start empty; nothing is loaded from the file here, and clearHistoryQos only
     * cancels what the file lists.
     */
    public QosService() {
        this.ipQoSInfoMap = new ConcurrentHashMap<>();
        this.ipPingMonitorInfoMap = new HashMap<>();
    }

    /**
     * Reads the file written by rsyncQosRecord and cancels on the server each record that has not
     * expired. Afterwards it always overwrites the file with {} and resets the event id and tag.
     * It neither reads nor changes ipQoSInfoMap, and does nothing when the file is absent.
     */
    public void clearHistoryQos() {
        String qosFilePath = String.format("%s/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), ConfigConsts.QOSLOCALFILE);
        if(FileUtil.checkFileExists(qosFilePath)) {
            LogUtil.i("ENQSDK", "try to init qos record by file");
            try {
                JSONArray recordArray = new JSONObject(FileUtil.getStringFromFile(qosFilePath)).getJSONObject("qos").getJSONArray("record");
                // Epoch seconds, the same unit as endTimeStamp in the records.
                long currentTimeStamp = System.currentTimeMillis() / 1000;

                for(int idx=0; idx< recordArray.length(); idx++) {
                    // Read outside the inner try, so a record without a usable endTimeStamp throws
                    // to the outer catch and ends the loop; the finally still resets the file.
                    long endTimestamp = recordArray.getJSONObject(idx).getLong("endTimeStamp");
                    try{
                        JSONObject qosRecordJson = recordArray.getJSONObject(idx);
                        String correlationId = qosRecordJson.getString("correlationId");
                        String qosType = recordArray.getJSONObject(idx).getString("qosType");
                        // Expired records are skipped without a server call; e.g. with now at
                        // 1000, endTimeStamp 1000 is skipped and 1001 is cancelled.
                        if(endTimestamp <= currentTimeStamp) {
                            continue;
                        }

                        if(correlationId.equals("") || qosType.equals("")) {
                            continue;
                        }

                        String ipInfo = "ip:" + recordArray.getJSONObject(idx).getString("ip");
                        // The result is the server's code as a string, or -2 when the call fails;
                        // it is only logged.
                        String cancelQosRes = cancelQosByCorrelationId(correlationId, qosType);
                        LogUtil.i("ENQSDK", String.format("[qos delete]%s %s %s", ipInfo, correlationId, cancelQosRes));
                    }catch (Exception e){
                        LogUtil.e("ENQSDK", "ip:" + recordArray.getJSONObject(idx).getString("ip") + ",error:" + e.toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e("ENQSDK", e.toString());
            } finally {
                try{
                    // Runs even when parsing failed, so unreadable or partly processed records are
                    // dropped and not retried on the next call.
                    FileUtil.saveFile(qosFilePath, "{}");
                    qosEventId = "";
                    qosEventTag = "";
                }catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e("ENQSDK", e.toString());
                }
            }
        }
    }

    /**
     * The stored endTimeStamp is in seconds, so it is scaled by 1000 before comparing with the
     * millisecond clock; e.g. 1700 becomes 1,700,000 ms. A record that can't be parsed counts as
     * not active.
     */
    public boolean isQosByIp(String ip) {
        if(ipQoSInfoMap.containsKey(ip)) {
            try {
                long endTimeStamp = ipQoSInfoMap.get(ip).getLong("endTimeStamp") * 1000;
                if(System.currentTimeMillis() < endTimeStamp) {
                    return true;
                }
            } catch (Exception e) {
                LogUtil.e("ENQSDK", e.toString());
            }
        }

        return false;
    }

    public boolean isQosByDevice() {
        // True if any ip still has an unexpired grant. A record that fails to parse stops the
        // scan, so entries visited after it are not checked and false is returned.
        for(String ip:ipQoSInfoMap.keySet()) {
            try {
                long endTimeStamp = ipQoSInfoMap.get(ip).getLong("endTimeStamp") * 1000;
                if(System.currentTimeMillis() < endTimeStamp) {
                    return true;
                }
            } catch (Exception e) {
                LogUtil.e("ENQSDK", e.toString());
                break;
            }
        }

        return false;
    }

    /**
     * 主动fetch密钥，鉴权信息
     *
     * */
    public boolean refreshSecurityToken() {
        // Builds the monitoring record for report2Tdm: function, method, elapsed time, and the
        // response code and message.
        HashMap<String, String> infoMap = new HashMap<>();
        infoMap.put("function", "qos189gettoken");
        infoMap.put("method", "GET");

        long beginTime = System.currentTimeMillis();
        String url = TransceiverManager.getInstance().getControlConfig().getQosConfig().getSecurityTokenUrl();
        HttpUtil httpUtil = new HttpUtil();
        // Three-second connect and read timeouts, shorter than the 10 seconds used for the enq
        // calls.
        httpUtil.setConnectTimeout(3000);
        httpUtil.setReadTimeout(3000);
        // A null result is treated as a failed request, and the report then carries an empty code
        // and message.
        String rlt = httpUtil.get(url);
        infoMap.put("costTime", String.valueOf(System.currentTimeMillis() - beginTime));
        if(rlt == null) {
            LogUtil.e("ENQSDK", "response is null");
            infoMap.put("respMsg", "");
            infoMap.put("respCode", "");
            ReportBase.getInstance().report2Tdm("qosApiMonitor", infoMap);
            return false;
        }
        // the response carries the security token, so only its length is logged
        LogUtil.i("ENQSDK", "response length is " + rlt.length());
        // Any non-null body is reported as 200; the code never sees the real HTTP status.
        infoMap.put("respCode", "200");
        infoMap.put("respMsg", withoutSecurityToken(rlt));
        ReportBase.getInstance().report2Tdm("qosApiMonitor", infoMap);

        try{
            JSONObject jsonObject = new JSONObject(rlt);
            // Only a response with a result field counts as success. The new token, a fresh
            // 32-character uppercase hex nonce (a random UUID with its dashes stripped) and a
            // timestamp in the yyyy-MM-dd'T'HH:mm:ss'Z' pattern then replace the old values
            // together.
            if(jsonObject.has("result")) {
                this.securityToken = jsonObject.getString("result");
                nonce = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                mdatetime = DateUtil.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss'Z'");
                return true;
            }
        } catch (Exception e) {
            LogUtil.e("ENQSDK", e.toString());
        }

        return false;
    }

    /**
     * Drops the result field so the token never reaches the report. A body that isn't a JSON
     * object is reduced to its length; e.g. a 12-character plain-text body becomes length:12.
     */
    private static String withoutSecurityToken(String resp) {
        try {
            JSONObject json = new JSONObject(resp);
            json.remove("result");
            return json.toString();
        } catch (JSONException e) {
            return "length:" + resp.length();
        }
    }

    /**
     * Asks enq/queryQos whether a grant is still in place. It returns true only when code is 0 and
     * data maps this correlation id to success; a null response, another code, a missing key or
     * any exception gives false.
     */
    private boolean queryQosByCorrelationId(String correlationId, String qosType) {
        // The server takes a list of instance ids, so the single id is wrapped in a one-element
        // array.
        ArrayList<String> correlationIdList = new ArrayList<>();
        correlationIdList.add(correlationId);
        String url = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/queryQos");
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.setConnectTimeout(10000);
        httpUtil.setReadTimeout(10000);

        JSONObject postParamJSON = new JSONObject();
        try{
            JSONArray postJsonArray = new JSONArray();
            for(String id:correlationIdList) {
                postJsonArray.put(id);
            }
            postParamJSON.put("instanceId", postJsonArray);
            postParamJSON.put("qosType", qosType);
            String stringResp = httpUtil.post(url, postParamJSON.toString());
            if(null == stringResp) {
                return false;
            }
            JSONObject jsonObject = new JSONObject(stringResp);
            if(0 == jsonObject.getInt("code")) {
                JSONObject data = jsonObject.getJSONObject("data");

                if(data.getString(correlationId).equals("success")) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogUtil.e("ENQSDK", String.format("correlationId=[%s]拆除异常, message=[%s]", correlationIdList.toString(), e.toString()));
        }


        return false;
    }

    // 停止所有的qos
    public synchronized void cancelQosAll() {
        // Event id and tag are cleared first, even when there is nothing to cancel.
        qosEventTag = "";
        qosEventId = "";
        if((ipQoSInfoMap.size() > 0) || (ipPingMonitorInfoMap.size() > 0)) {
            // 停止qos
            String resp;
            JSONObject qosCancelJson = new JSONObject();
            // Each grant gets one enq/stopQos call. The per-ip results are the server code, -2 for
            // a failed call and -3 for a record missing a field, and they are only logged; the
            // entry is dropped whatever the outcome.
            for(Map.Entry<String, JSONObject> entry:ipQoSInfoMap.entrySet()) {
                JSONObject value = entry.getValue();
                try {
                    resp = cancelQosByCorrelationId(value.getString("correlationId"), value.getString("qosType"));
                    qosCancelJson.put(entry.getKey(), resp);
                } catch (JSONException e) {
                    e.printStackTrace();
                    try {
                        qosCancelJson.put(entry.getKey(), "-3");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        LogUtil.e("ENQSDK", e.toString());
                    }
                }
            }

            // 停止本地探测
            for(String ip:ipPingMonitorInfoMap.keySet()) {
                if(ipPingMonitorInfoMap.get(ip) != null) {
                    ipPingMonitorInfoMap.get(ip).stopMonitor();
                }
            }

            LogUtil.i("ENQSDK", "cancelQoSResult:" + qosCancelJson.toString());
            // Both maps are cleared after the loops, because removing from the HashMap during its
            // for-each would throw ConcurrentModificationException.
            ipQoSInfoMap.clear();
            ipPingMonitorInfoMap.clear();

            rsyncQosRecord();
        } else {
            // With nothing tracked, the file is still rewritten and is left with an empty record
            // array.
            rsyncQosRecord();
        }
    }

    /**
     * Wraps one id in a list for the list overload below.
     */
    private String cancelQosByCorrelationId(String correlationId, String qosType) {
        ArrayList<String> correlationIdList = new ArrayList<>();
        correlationIdList.add(correlationId);
        return cancelQosByCorrelationId(correlationIdList, qosType);
    }

    /**
     * Posts the instanceId array and qosType to enq/stopQos with 10-second timeouts and returns
     * the response's code as text, e.g. "0". The value -2 stands for a null response, unparsable
     * JSON or a missing code.
     */
    private String cancelQosByCorrelationId(ArrayList<String> correlationIdList, String qosType) {
        String url = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/stopQos");
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.setConnectTimeout(10000);
        httpUtil.setReadTimeout(10000);

        JSONObject postParamJSON = new JSONObject();
        try{
            JSONArray postJsonArray = new JSONArray();
            for(String id:correlationIdList) {
                postJsonArray.put(id);
            }
            postParamJSON.put("instanceId", postJsonArray);
            postParamJSON.put("qosType", qosType);
            String stringResp = httpUtil.post(url, postParamJSON.toString());
            if(null == stringResp) {
                return "-2";
            }
            JSONObject jsonObject = new JSONObject(stringResp);
            return String.valueOf(jsonObject.getInt("code"));
        } catch (Exception e) {
            LogUtil.e("ENQSDK", String.format("correlationId=[%s]拆除异常, message=[%s]", correlationIdList.toString(), e.toString()));
        }

        return "-2";
    }

    public String getNonce() {
        return nonce;
    }

    public String getMdatetime() {
        return mdatetime;
    }

    /**
     * Writes all of ipQoSInfoMap as {"qos":{"record":[{ip, correlationId, qosType,
     * endTimeStamp}]}}, the layout clearHistoryQos reads back. The file is replaced, not appended,
     * so after a successful save it mirrors the map at the time of the call.
     */
    private synchronized void rsyncQosRecord() {
        String qosFilePath = String.format("%s/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), ConfigConsts.QOSLOCALFILE);
        FileUtil.createFile(qosFilePath);
        if(!FileUtil.checkFileExists(qosFilePath)) {
            FileUtil.createFile(qosFilePath);
        }

        try{
            LogUtil.i("ENQSDK", "try to init qos record by file");
            JSONObject qosJson = new JSONObject();
            JSONObject recordJson = new JSONObject();
            JSONArray qosArray = new JSONArray();
            // If any record lacks a field, the exception skips the save and the file keeps its
            // previous content.
            for(String ip:ipQoSInfoMap.keySet()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ip", ip);
                jsonObject.put("correlationId", ipQoSInfoMap.get(ip).getString("correlationId"));
                jsonObject.put("qosType", ipQoSInfoMap.get(ip).getString("qosType"));
                jsonObject.put("endTimeStamp", ipQoSInfoMap.get(ip).getString("endTimeStamp"));
                qosArray.put(jsonObject);
            }

            recordJson.put("record", qosArray);
            qosJson.put("qos", recordJson);
            FileUtil.saveFile(qosFilePath, qosJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("ENQSDK", e.toString());
        }
    }

    /**
     * Only checks that an ip of at least four characters is present. The ip is not used further,
     * because the thread cancels every grant and monitor. Returns SUCCESS before any cancellation
     * has happened.
     */
    public int stopQosApp(LocalTaskParam localTaskParam) {
        if(localTaskParam.param.get("ip") == null || localTaskParam.param.get("ip").length() < 4) {
            LogUtil.e("ENQSDK", "invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        // Refused when QoS is switched off in the control config.
        if(!TransceiverManager.getInstance().getControlConfig().getQosAvailable()) {
            LogUtil.i("ENQSDK", "qosService功能无法开启，qos云控未开启");
            return ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
        }

        // The server calls block, so cancellation runs on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                QosService.getInstance().cancelQosAll();
                if(TransceiverManager.getInstance().signalPipeCallback != null) {
                    JSONObject notifyJson = new JSONObject();
                    JSONObject qosJson = new JSONObject();
                    try{
                        // After cancelQosAll the map is empty, so this reports false unless
                        // addQosInfo recorded a grant in between. The time, duration, tag and uuid
                        // fields are zeroed or emptied.
                        qosJson.put("qosState", QosService.getInstance().isQosByDevice());
                        qosJson.put("qosStartUnixTimestamp", 0);
                        qosJson.put("qosDuration", 0);
                        qosJson.put("qosTag", "");
                        qosJson.put("qosUuid", "");
                        notifyJson.put("qosInfo", qosJson);
                        TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(notifyJson.toString());
                    }catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.i("ENQSDK", e.toString());
                    }
                }
            }
        }).start();

        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Records a grant for each ip in refreshIP (ip -> server instance id) with the configured
     * qosType, replacing any entry for that ip, then rewrites the file. Returns the ips recorded,
     * or null for an empty or null map or a duration outside 1..3600.
     */
    public synchronized ArrayList<String> addQosInfo(HashMap<String, String> refreshIP, int duration) {
        if(refreshIP == null || refreshIP.size() < 1 || duration < 1 || duration > 3600) {
            LogUtil.e("ENQSDK", "check param failed");
            return null;
        }

        ArrayList<String> existedIP = new ArrayList<>();

        for(String ip:refreshIP.keySet()) {
            long currentTimeStamp = System.currentTimeMillis() / 1000;
            // Expiry is set 30 seconds before the granted end; e.g. now 1000 with duration 600
            // gives 1570. A duration under 30 yields a time already past, so isQosByIp reports
            // false at once.
            long endTimeStamp = currentTimeStamp + duration - 30;
            JSONObject qosRecord = new JSONObject();
            try{
                qosRecord.put("correlationId", refreshIP.get(ip));
                qosRecord.put("qosType", TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType());
                qosRecord.put("endTimeStamp", endTimeStamp);
                ipQoSInfoMap.put(ip, qosRecord);
                existedIP.add(ip);
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The file is rewritten once after all ips, not once per ip.
        rsyncQosRecord();

        return existedIP;
    }

    /**
     * Validates synchronously and returns SUCCESS once the checks pass. The network checks, grant
     * request and monitor start happen on a background thread, whose outcome is seen only through
     * signalPipeCallback and the qosInfo report.
     */
    public int startQosApp(LocalTaskParam localTaskParam) {
        if(localTaskParam.param.get("ip") == null || localTaskParam.param.get("ip").length() < 4) {
            LogUtil.e("ENQSDK", "invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        String ip = localTaskParam.param.get("ip");

        if(!TransceiverManager.getInstance().getControlConfig().getQosAvailable()) {
            LogUtil.i("ENQSDK", "qosService功能无法开启，qos云控未开启");
            return ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
        }

        // The config must be present, because getQosType is called on it below.
        if(TransceiverManager.getInstance().getControlConfig().getQosConfig() == null) {
            LogUtil.i("ENQSDK", "qosService功能无法开启，qos配置获取失败");
            return ErrorCode.ERROR_CONFIG_PARAM_INVALID.getKey();
        }

        // Check for qosType
        if(TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType().equals("")) {
            LogUtil.i("ENQSDK", "qosService功能无法开启，qosType为空");
            return ErrorCode.ERROR_CONFIG_PARAM_INVALID.getKey();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The network type is refreshed first because a grant is requested only over 4G or
                // 5G; any other type ends the thread with just a log line.
                TransceiverManager.getInstance().refreshNetworkInfo();
                if (!TransceiverManager.getInstance().netaccesstype.equals("4G") && !TransceiverManager.getInstance().netaccesstype.equals("5G")) {
                    LogUtil.i("ENQSDK", "qosService功能无法开启，当前没有使用4G或者5G网络");
                    return;
                }

                String qosType = TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType();
                // 检查是不是对应qostype允许的网络
                switch (qosType) {
                    case "ctcc4G":
                        if (!QosService.getInstance().refreshSecurityToken()) {
                            LogUtil.i("ENQSDK", "qosService功能无法开启，当前没有使用电信4G网络");
                            return;
                        }
                        LogUtil.i("ENQSDK", "qosService功能开启，qosType:[" + qosType + "], 当前正在使用电信4G网络");
                        break;
                    case "qCloud":
                        QosService.getInstance().refreshSecurityToken();
                        break;
                    case "cmcc4G":
                        LogUtil.i("ENQSDK", "qosService功能开启，qosType:[" + qosType + "]");
                        break;
                    default:
                        LogUtil.i("ENQSDK", "qosService功能无法开启，qosType:[" + qosType + "] is incorrect");
                        return;
                }

                // 检查现有的qos，把已有的对应ip的qos取消
                if(ipQoSInfoMap.containsKey(ip)) {
                    try {
                        if(queryQosByCorrelationId(ipQoSInfoMap.get(ip).getString("correlationId"), ipQoSInfoMap.get(ip).getString("qosType"))) {
                            cancelQosByCorrelationId(ipQoSInfoMap.get(ip).getString("correlationId"), ipQoSInfoMap.get(ip).getString("qosType"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.e("ENQSDK", String.format("clear ip history error:%s", e.toString()));
                    }
                    ipQoSInfoMap.remove(ip);
                    rsyncQosRecord();
                }

                ArrayList<String> netData = new ArrayList<>();
                HashMap<String, String> infoMap = new HashMap<>();
                // 先进行探测，并且将探测结果上报给云控服务
                if (TransceiverManager.getInstance().getControlConfig().getQosConfig().isDetect() && TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq() > 0 && TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() > 0) {
                    String pingRet = "";
                    try {
                        // The ping count is duration divided by frequency; e.g. 10000 / 1000 gives
                        // 10. A duration shorter than the frequency gives 0, and no ping is sent.
                        int pingCount = TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() / TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq();
                        if (pingCount > 0) {
                            // The native ping result string is sent to the server as netData; with
                            // detection off or failing, netData stays empty.
                            pingRet = NativeManager.getInstance().ping(ip, "123456789012345678".getBytes(), pingCount, TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq(), TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectTimeout());
                            netData.add(pingRet);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.e("ENQSDK", String.format("prepare netData error:%s", e.toString()));
                    }
                }

                ArrayList<String> ipList = new ArrayList<>();
                ipList.add(ip);

                // Report QosInfo
                infoMap.put("netaccesstype", "");
                if(TransceiverManager.getInstance().netaccesstype != null) {
                    infoMap.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);
                }
                infoMap.put("ip", ipList.toString());
                infoMap.put("netData", netData.toString());
                infoMap.put("dbm", "");
                infoMap.put("cid", "");
                if(BaseStationManager.getInstance().getBaseStation().get("dbm") != null) {
                    infoMap.put("dbm", BaseStationManager.getInstance().getBaseStation().get("dbm"));
                }
                if(BaseStationManager.getInstance().getBaseStation().get("cid") != null) {
                    infoMap.put("cid", BaseStationManager.getInstance().getBaseStation().get("cid"));
                }

                // The request carries the target ip and the ping results; the third argument is
                // passed as null.
                QosStrategyReq req = new QosStrategyReq(ipList, netData, null);

                // 然后进行qos，并且上报
                String url = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/startQos");
                HttpUtil httpUtil = new HttpUtil();
                httpUtil.setConnectTimeout(10000);
                httpUtil.setReadTimeout(10000);
                String rlt = httpUtil.post(url, req.generatePostParam());
                // A missing response ends the attempt after reporting ERROR_HTTP_RESP_NULL, and
                // nothing is recorded locally.
                if(rlt == null) {
                    infoMap.put("eventcode", ErrorCode.ERROR_HTTP_RESP_NULL.getKeyStr());
                    ReportBase.getInstance().report2Tdm("qosInfo", infoMap);
                    LogUtil.e("ENQSDK", "enq qos server response is null");
                    return;
                }

                LogUtil.i("ENQSDK", "enq qos server response is " + rlt);
                int monitorFreq = 0, monitorDuration = 0, qosDuration = 0;
                String qosUuid = "";
                String qosTag = "";
                boolean isOpenPingMonitor = false;
                ArrayList<String> referIpList = new ArrayList<>();
                HashMap<String, String> ipInstanceIdMap = new HashMap<>();
                try {
                    JSONObject jsonObject = new JSONObject(rlt);
                    // With a nonzero code or no data, the defaults remain: empty uuid and tag,
                    // qosDuration 0, no instance ids and no monitor. Nothing is recorded, yet the
                    // flow still ends by reporting SUCCESS.
                    if(jsonObject.has("code") && 0 == jsonObject.getInt("code")) {
                        if(jsonObject.has("data")) {
                            qosUuid = jsonObject.getJSONObject("data").getString("uuid");
                            qosTag = jsonObject.getJSONObject("data").getString("tag");
                            monitorDuration = jsonObject.getJSONObject("data").getInt("monitorDuration");
                            qosDuration= jsonObject.getJSONObject("data").getInt("qosDuration");
                            monitorFreq = jsonObject.getJSONObject("data").getInt("monitorFreq");
                            isOpenPingMonitor = jsonObject.getJSONObject("data").getBoolean("isOpenPingMonitor");
                            // Out-of-range values are replaced, not clamped to the nearest bound:
                            // qosDuration 0 or 5000 both become 3600, and monitorFreq 3 or 2500
                            // both become 1000.
                            if(qosDuration > 3600 || qosDuration < 1) {
                                qosDuration = 3600;
                            }
                            if(monitorDuration > 3600 || monitorDuration < 1) {
                                monitorDuration = 3600;
                            }
                            if(monitorFreq > 2000 || monitorFreq < 5) {
                                monitorFreq = 1000;
                            }

                            // Only IPv4 reference addresses are kept; they are reported but not
                            // used for a grant.
                            JSONArray referIpArray = jsonObject.getJSONObject("data").getJSONArray("referIp");
                            for(int idx = 0; idx < referIpArray.length(); idx++) {
                                String tmp = referIpArray.getString(idx);
                                if(NetUtil.isIPv4(tmp)) {
                                    referIpList.add(tmp);
                                }
                            }

                            // Maps ip -> instance id from the server. These ips, not only the
                            // requested one, are what addQosInfo records. An entry whose value
                            // can't be read as a string is logged and skipped.
                            JSONObject ipInstanceIdMapJSON = jsonObject.getJSONObject("data").getJSONObject("qosIpInstanceIdMap");
                            Iterator<String> iterator = ipInstanceIdMapJSON.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                try {
                                    String value = ipInstanceIdMapJSON.getString(key);
                                    ipInstanceIdMap.put(key, value);
                                } catch (JSONException e) {
                                    LogUtil.e("ENQSDK", String.format("parse qosIpInstanceMap failed:%s", e.toString()));
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.i("ENQSDK", String.format("parse qos server response failed:%s", e.toString()));
                    // A missing required field, such as uuid or referIp, lands here and is
                    // reported as ERROR_HTTP_RESP_INVALID.
                    infoMap.put("eventcode", ErrorCode.ERROR_HTTP_RESP_INVALID.getKeyStr());
                    ReportBase.getInstance().report2Tdm("qosInfo", infoMap);
                    return;
                }

                // 启动qosType相对应的qos拉起
                infoMap.put("qosUuid", qosUuid);
                // The event id and tag are set even when empty, overwriting those of an earlier
                // start.
                QosService.getInstance().setQosEventId(qosUuid);
                QosService.getInstance().setQosEventTag(qosTag);
                String qosIp = ipInstanceIdMap.keySet().toString();
                infoMap.put("qosIp", qosIp);
                infoMap.put("qosDuration", String.valueOf(qosDuration));
                infoMap.put("qosReferIp", referIpList.toString());
                infoMap.put("qosTag", qosTag);
                JSONObject notifyJson = new JSONObject();
                JSONObject qosJson = new JSONObject();
                try{
                    // The first notification carries the current state and an empty duration; it
                    // is overwritten below only when at least one ip was recorded.
                    qosJson.put("qosState", QosService.getInstance().isQosByDevice());
                    qosJson.put("qosStartUnixTimestamp", 0);
                    qosJson.put("qosDuration", "");
                    qosJson.put("qosTag", qosTag);
                    qosJson.put("qosUuid", qosUuid);
                    notifyJson.put("qosInfo", qosJson);

                    if(ipInstanceIdMap.size() > 0 && qosDuration > 0) {
                        ArrayList<String> qosedIpList = QosService.getInstance().addQosInfo(ipInstanceIdMap, qosDuration);
                        if(qosedIpList != null) {
                            infoMap.put("qosRes", qosedIpList.toString());
                        }
                        if(qosedIpList != null && qosedIpList.size() >= 1) {
                            qosJson.put("qosState", QosService.getInstance().isQosByDevice());
                            qosJson.put("qosStartUnixTimestamp", System.currentTimeMillis() / 1000);
                            qosJson.put("qosDuration", qosDuration);
                            notifyJson.put("qosInfo", qosJson);

                            // Only logs when the single recorded ip is the requested one; it has
                            // no other effect.
                            if(qosedIpList.size() == 1 && qosedIpList.get(0).compareToIgnoreCase(ip) == 0) {
                                LogUtil.i("ENQSDK", "qosed ip has been monitored");
                            }
                        } else {
                            LogUtil.i("ENQSDK", "none ip has been qos");
                        }
                    }

                    // 是否开启本地ping监控
                    int finalMonitorDuration = monitorDuration;
                    int finalMonitorFreq = monitorFreq;
                    if(isOpenPingMonitor) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Any monitor already running for this ip is stopped before a
                                    // new one replaces it in the map, so at most one is tracked
                                    // per ip. Under the service's lock, so a stop (cancelQosAll) either
                                    // stops it or runs after it is tracked.
                                    synchronized (QosService.this) {
                                        if(ipPingMonitorInfoMap.containsKey(ip) && ipPingMonitorInfoMap.get(ip) != null) {
                                            ipPingMonitorInfoMap.get(ip).stopMonitor();
                                            LogUtil.i("ENQSDK", "ip:" + ip + ",stop old pingMonitor");
                                        }
                                        PingMonitor pingMonitor = new PingMonitor();
                                        // startMonitor is called while holding the service lock,
                                        // so a concurrent cancelQosAll waits until it returns.
                                        pingMonitor.startMonitor(ip, "", null, finalMonitorDuration, finalMonitorFreq);
                                        ipPingMonitorInfoMap.put(ip, pingMonitor);
                                        LogUtil.i("ENQSDK", "ip:" + ip + ",create new pingMonitor");
                                    }
                                } catch (Exception e) {
                                    LogUtil.e("ENQSDK", "ip:" + ip + ",start local pingMonitor error: " + e.toString());
                                }
                            }
                        }).start();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.i("ENQSDK", e.toString());
                }

                // The callback and the SUCCESS report are sent even when the response gave no
                // grant or the block above threw.
                if(TransceiverManager.getInstance().signalPipeCallback != null) {
                    TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(notifyJson.toString());
                }
                infoMap.put("eventcode", ErrorCode.SUCCESS.getKeyStr());
                ReportBase.getInstance().report2Tdm("qosInfo", infoMap);
            }
        }).start();

        return ErrorCode.SUCCESS.getKey();
    }
}
