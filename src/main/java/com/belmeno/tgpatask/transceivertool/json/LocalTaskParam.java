/*
 * Converts a local task request between JSON and public fields. parseJson fills the fields and
 * replaces the param map on each call. generateJsonStr writes them back in the same shape, so a
 * parsed object round-trips except that param values come back as strings.
 */
package com.belmeno.tgpatask.transceivertool.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The game's localTaskApi call: {"type":"localTask"|"localMonitor","cmd","name","action","param":{…}}.
 * The param values are kept as text.
 */
public class LocalTaskParam {
    public String type = "";
    public String cmd = "";
    public String name = "";
    public String action = "";
    public HashMap<String, String> param = new HashMap<>();

    /**
     * @return false when type or cmd is absent or empty
     */
    public boolean parseJson(JSONObject json) {
        type = json.optString("type", "");
        cmd = json.optString("cmd", "");
        name = json.optString("name", "");
        // Missing keys become "", so a request without name or action still parses.
        action = json.optString("action", "");
        param = new HashMap<>();
        JSONObject paramJson = json.optJSONObject("param");
        if (paramJson != null) {
            Iterator<String> keys = paramJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each value is stored as text: {"count":3} stores "3", and a nested object stores
                // its JSON text.
                param.put(key, paramJson.optString(key));
            }
        }
        // Example: {"type":"localTask","cmd":""} returns false, but the fields have already been
        // set by then.
        return type.length() > 0 && cmd.length() > 0;
    }

    public static String generateJsonStr(LocalTaskParam taskParam) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", taskParam.type);
            json.put("cmd", taskParam.cmd);
            json.put("name", taskParam.name);
            json.put("action", taskParam.action);
            JSONObject paramJson = new JSONObject();
            for (Map.Entry<String, String> entry : taskParam.param.entrySet()) {
                paramJson.put(entry.getKey(), entry.getValue());
            }
            json.put("param", paramJson);
        } catch (JSONException e) {
            // On a JSON error, the partly built object is still returned as text below.
            e.printStackTrace();
        }
        return json.toString();
    }
}
