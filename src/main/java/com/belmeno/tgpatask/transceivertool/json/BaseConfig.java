/*
 * Holds the base settings that the game supplies as a JSON string. Each field starts empty or
 * false and takes its default when its key is missing from the parsed object.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the game sets: {"host", "ldnsSwitch", "ldnsDomain"}. host is the cloud server, without scheme.
 */
public class BaseConfig {
    private String host = "";
    private boolean ldnsSwitch = false;
    private String ldnsDomain = "";

    /**
     * If the string is not valid JSON, the constructor throws before any assignment. The error is
     * logged and all three fields keep their earlier values, so a bad parse does not undo an
     * earlier good one.
     */
    public void parseJson(String json) {
        try {
            JSONObject jobj = new JSONObject(json);
            host = jobj.optString("host", "");
            ldnsSwitch = jobj.optBoolean("ldnsSwitch", false);
            ldnsDomain = jobj.optString("ldnsDomain", "");
        } catch (JSONException e) {
            LogUtil.e("ENQSDK", "parse base config failed:" + e.toString());
        }
    }

    public String getHost() {
        return host;
    }

    public boolean getLdnsSwitch() {
        return ldnsSwitch;
    }

    public String getLdnsDomain() {
        return ldnsDomain;
    }
}
