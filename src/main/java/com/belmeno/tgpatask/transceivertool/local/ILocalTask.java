package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;

import java.util.HashMap;

/**
 * A one-off command of localTaskApi: checks its params, runs on the cached pool, answers the
 * callback once with {"localTaskApi":{code,msg,param,data,cmd}} and writes one localTaskApi report.
 */
public interface ILocalTask {
    /**
     * @return SUCCESS once the task is queued, else the error code of the refused params
     */
    int exceuteLocalTask(LocalTaskParam rawData, String uuid, VmpCallback callback);

    int checkParam(HashMap<String, String> map);
}
