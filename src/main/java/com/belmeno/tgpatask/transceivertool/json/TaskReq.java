/*
 * Builds a task request body from the scene given at construction plus identity and network
 * fields. Those fields are read from TransceiverManager and ReportBase when generatePostParam
 * runs, so they reflect the manager's state at that moment.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body posted to enq/probe_server to ask for the probe tasks.
 */
public class TaskReq {
    private final String scene;

    public TaskReq(String scene) {
        this.scene = scene;
    }

    /**
     * @return the request JSON, or null on a JSON error
     */
    public String generatePostParam() {
        TransceiverManager manager = TransceiverManager.getInstance();
        try {
            JSONObject json = new JSONObject();
            // org.json's put with a null value removes the key, so a null openid, xid, appid or
            // version is left out of the body.
            json.put("openid", manager.openid);
            json.put("xid", manager.xid);
            json.put("appid", manager.appid);
            json.put("version", manager.version);
            json.put("scene", scene);
            // These are the values last stored on the manager; nothing here calls
            // refreshNetworkInfo, unlike SysLogTask.
            json.put("netaccesstype", manager.netaccesstype);
            json.put("netprottype", manager.netprottype);
            json.put("model", ReportBase.getInstance().getModel());
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
