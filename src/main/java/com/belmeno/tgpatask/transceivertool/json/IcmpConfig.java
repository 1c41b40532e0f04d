/*
 * Reads the icmp settings with defaults for absent keys: a 500 timeout, one probe per round and 50
 * between probes. The package-private constructor means only classes in this package, such as
 * ControlConfig, create it.
 */
package com.belmeno.tgpatask.transceivertool.json;

import org.json.JSONObject;

/**
 * The "icmp" section of the cloud control: what PingMonitor sends each round.
 */
public class IcmpConfig {
    private final int soTimeout;
    private final int sendCount;
    private final int sendInterval;

    IcmpConfig(JSONObject json) {
        soTimeout = json.optInt("soTimeout", 500);
        sendCount = json.optInt("sendCount", 1);
        sendInterval = json.optInt("sendInterval", 50);
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    public int getSendCount() {
        return sendCount;
    }

    public int getSendInterval() {
        return sendInterval;
    }
}
