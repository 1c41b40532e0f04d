/*
 * Parses one task entry from JSON and writes it back. taskid and name are required, msg is
 * optional, and msg values are kept as strings in both directions.
 */
package com.belmeno.tgpatask.transceivertool.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One probe task: {"taskid":11,"name":"ping","msg":{…}}. The msg values are kept as text.
 */
public class TaskConfigSub {
    public long taskID = 0;
    public String name = "";
    public HashMap<String, String> msg = new HashMap<>();

    /**
     * A missing taskid or name throws JSONException to the caller. A missing msg leaves the map
     * empty.
     */
    public static TaskConfigSub parseJson(JSONObject json) throws JSONException {
        TaskConfigSub sub = new TaskConfigSub();
        sub.taskID = json.getLong("taskid");
        sub.name = json.getString("name");
        JSONObject msgJson = json.optJSONObject("msg");
        if (msgJson != null) {
            Iterator<String> keys = msgJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values become text, so {"count":3} comes back from toJson as {"count":"3"}.
                sub.msg.put(key, msgJson.optString(key));
            }
        }
        return sub;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject msgJson = new JSONObject();
        for (Map.Entry<String, String> entry : msg.entrySet()) {
            msgJson.put(entry.getKey(), entry.getValue());
        }
        JSONObject json = new JSONObject();
        json.put("taskid", taskID);
        json.put("name", name);
        // msg is always written, as {} when the map is empty.
        json.put("msg", msgJson);
        return json;
    }
}
