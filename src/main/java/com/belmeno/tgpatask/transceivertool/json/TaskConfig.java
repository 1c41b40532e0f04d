package com.belmeno.tgpatask.transceivertool.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The reply of enq/probe_server: {"code":0,"ip":"<client ip>","task":[…]}.
 */
public class TaskConfig {
    public int code = -1;
    public String ip = "";
    public ArrayList<TaskConfigSub> task = new ArrayList<>();

    /**
     * Throws when the reply has no code or task list, or a task lacks its id or name.
     */
    public void parseJson(JSONObject json) throws JSONException {
        // code is stored but not checked here, so a reply with a non-zero code still parses.
        code = json.getInt("code");
        ip = json.optString("ip", "");
        JSONArray taskArray = json.getJSONArray("task");
        // task is replaced only after every entry parses. By then code and ip are already
        // overwritten.
        ArrayList<TaskConfigSub> list = new ArrayList<>();
        for (int i = 0; i < taskArray.length(); i++) {
            list.add(TaskConfigSub.parseJson(taskArray.getJSONObject(i)));
        }
        task = list;
    }
}
