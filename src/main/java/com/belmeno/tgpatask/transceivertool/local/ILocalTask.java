package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A one-off command of localTaskApi: checks its params, runs on the cached pool, answers the
 * callback once with {"localTaskApi":{code,msg,param,data,cmd}} and writes one localTaskApi report.
 */
public interface ILocalTask {
    /**
     * @return SUCCESS once the task is queued, else the error code of the refused params
     */
    int executeLocalTask(LocalTaskParam rawData, String uuid, VmpCallback callback);

    /**
     * Returns SUCCESS or the key of the refusing error code.
     */
    int checkParam(HashMap<String, String> map);

    /**
     * The one answer and the one report of a finished command, as UdpDetect gives them.
     */
    static void answer(LocalTaskParam rawData, String uuid, VmpCallback callback, int resCode, String detailDesc,
                       JSONObject jsonData, long startTime) throws JSONException {
        JSONObject jsonApi = new JSONObject();
        jsonApi.put("code", resCode);
        jsonApi.put("msg", detailDesc);
        // "param" holds the request as a JSON string, not a nested object, so readers must parse
        // it again.
        jsonApi.put("param", LocalTaskParam.generateJsonStr(rawData));
        jsonApi.put("data", jsonData);
        jsonApi.put("cmd", rawData.cmd);
        JSONObject jsonRoot = new JSONObject();
        jsonRoot.put("localTaskApi", jsonApi);
        // A null callback skips the answer, but the report below is still written.
        if (null != callback) {
            callback.notifySystemInfo(jsonRoot.toString());
        }

        HashMap<String, String> msg = new HashMap<String, String>();
        msg.put("type", rawData.type);
        msg.put("cmd", rawData.cmd);
        msg.put("name", rawData.name);
        msg.put("param", LocalTaskParam.generateJsonStr(rawData));
        msg.put("taskUuid", uuid);
        msg.put("invokeCode", "");
        msg.put("executeCode", String.valueOf(resCode));
        // The time in ms since startTime includes the network wait and the callback.
        msg.put("executeTime", String.valueOf(System.currentTimeMillis() - startTime));
        // When there is no data this is "{}".
        msg.put("executeResult", jsonData.toString());
        ReportBase.getInstance().report2Tdm("localTaskApi", msg);
    }
}
