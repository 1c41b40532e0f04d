/*
 * Parses the cloud control JSON into on/off switches, two function lists and the QoS and ICMP
 * sub-configs, which callers read back through getters. Every parseJson call first resets the
 * optional parts, so nothing from an earlier parse survives into a later one. The required "sdk"
 * and "task" values decide the return value. The optional sections are read only after both are
 * found.
 */
package com.belmeno.tgpatask.transceivertool.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The cloud control: a switch is on when its value is 1. "sdk" and "task" must be there; an absent
 * section is off. A failed parse leaves everything off.
 */
public class ControlConfig {
    private boolean sdkAvailable = false;
    private boolean taskAvailable = false;
    private boolean localTaskAvailable = false;
    private boolean localMonitorAvailable = false;
    private boolean qosAvailable = false;
    private ArrayList<String> localTaskFuncList = new ArrayList<>();
    private ArrayList<String> localMonitorFuncList = new ArrayList<>();
    private QosConfig qosConfig = null;
    private IcmpConfig icmpConfig = null;

    /**
     * The reset runs before the required keys are checked, so a call that returns false has also
     * cleared the earlier lists and sub-configs. Example: {"sdk":1} lacks "task", getInt throws,
     * and every flag ends false.
     */
    public boolean parseJson(JSONObject json) {
        localTaskAvailable = false;
        localMonitorAvailable = false;
        qosAvailable = false;
        localTaskFuncList = new ArrayList<>();
        localMonitorFuncList = new ArrayList<>();
        qosConfig = null;
        icmpConfig = null;
        try {
            int sdk = json.getInt("sdk");
            int task = json.getInt("task");
            // Only the value 1 turns a switch on; 0, 2 or -1 all leave it off.
            sdkAvailable = sdk == 1;
            taskAvailable = task == 1;
        } catch (JSONException e) {
            sdkAvailable = false;
            taskAvailable = false;
            return false;
        }
        JSONObject localTask = json.optJSONObject("localTask");
        if (localTask != null) {
            // optInt gives 0 when "enable" is missing, so such a section is off but its func list
            // is still parsed.
            localTaskAvailable = localTask.optInt("enable") == 1;
            localTaskFuncList = toList(localTask.optJSONArray("func"));
        }
        JSONObject localMonitor = json.optJSONObject("localMonitor");
        if (localMonitor != null) {
            localMonitorAvailable = localMonitor.optInt("enable") == 1;
            localMonitorFuncList = toList(localMonitor.optJSONArray("func"));
        }
        JSONObject qos = json.optJSONObject("qos");
        if (qos != null) {
            qosAvailable = qos.optInt("enable") == 1;
            // qosConfig is built whenever the section exists, even when enable is not 1.
            // getQosConfig can therefore be non-null while getQosAvailable is false.
            qosConfig = new QosConfig(qos);
        }
        JSONObject icmp = json.optJSONObject("icmp");
        if (icmp != null) {
            // The icmp section has no enable flag; its presence alone makes getIcmpConfig
            // non-null.
            icmpConfig = new IcmpConfig(icmp);
        }
        return true;
    }

    private static ArrayList<String> toList(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        // A null array gives an empty list. Entries are turned into text by optString, e.g. 5
        // becomes "5".
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    public boolean getSDKAvailable() {
        return sdkAvailable;
    }

    public boolean getTaskAvailable() {
        return taskAvailable;
    }

    public boolean getLocalTaskAvailable() {
        return localTaskAvailable;
    }

    /**
     * This returns the internal list itself, so a caller's changes show here until the next
     * parseJson replaces it.
     */
    public ArrayList<String> getLocalTaskFuncList() {
        return localTaskFuncList;
    }

    public boolean getLocalMonitorAvailable() {
        return localMonitorAvailable;
    }

    public ArrayList<String> getLocalMonitorFuncList() {
        return localMonitorFuncList;
    }

    public boolean getQosAvailable() {
        return qosAvailable;
    }

    public QosConfig getQosConfig() {
        return qosConfig;
    }

    public IcmpConfig getIcmpConfig() {
        return icmpConfig;
    }
}
