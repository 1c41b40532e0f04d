/*
 * Builds the JSON body of a QoS strategy request. The IP and network-data lists are given at
 * construction. The QoS type and the identity fields are read from the TransceiverManager
 * singleton when generatePostParam runs, not when the object is built.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.TransceiverManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The body posted to enq/startQos: {"ip":[…],"netData":[…],"qosType","openid","appid"}, and "extra"
 * when one is given.
 */
public class QosStrategyReq {
    private final ArrayList<String> ipList;
    private final ArrayList<String> netData;
    private final Object extra;

    public QosStrategyReq(ArrayList<String> ipList, ArrayList<String> netData, Object extra) {
        // The lists are kept by reference, so entries added after construction but before
        // generatePostParam appear in the body.
        this.ipList = ipList;
        this.netData = netData;
        this.extra = extra;
    }

    /**
     * @return the request JSON, or null on a JSON error
     */
    public String generatePostParam() {
        TransceiverManager manager = TransceiverManager.getInstance();
        try {
            JSONObject json = new JSONObject();
            json.put("ip", new JSONArray(ipList));
            json.put("netData", new JSONArray(netData));
            // This needs a control config parsed with a qos section; without one, getQosConfig
            // returns null.
            json.put("qosType", manager.getControlConfig().getQosConfig().getQosType());
            // org.json's put with a null value removes the key, so a null openid or appid is left
            // out of the body.
            json.put("openid", manager.openid);
            json.put("appid", manager.appid);
            // extra may be any value JSONObject accepts; null leaves the "extra" key out entirely.
            if (extra != null) {
                json.put("extra", extra);
            }
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
