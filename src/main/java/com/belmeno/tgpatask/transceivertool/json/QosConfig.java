/*
 * Reads the qos section of the cloud control. Text fields default to "" and numbers to 0 when they
 * are absent or not numeric. The package-private constructor limits creation to this package, e.g.
 * ControlConfig.
 */
package com.belmeno.tgpatask.transceivertool.json;

import org.json.JSONObject;

/**
 * The "qos" section of the cloud control. Times are in ms.
 */
public class QosConfig {
    private final String qosType;
    private final String securityTokenUrl;
    private final boolean detect;
    private final int detectFreq;
    private final int detectDuration;
    private final int detectTimeout;

    QosConfig(JSONObject json) {
        qosType = json.optString("qosType", "");
        securityTokenUrl = json.optString("securityTokenUrl", "");
        // Only 1 enables detection; 0, 2 or a missing key leave it off.
        detect = json.optInt("detect") == 1;
        detectFreq = json.optInt("detectFreq");
        detectDuration = json.optInt("detectDuration");
        // A missing timeout reads as 0, so callers get 0 rather than an error when the key is
        // absent.
        detectTimeout = json.optInt("detectTimeout");
    }

    public String getQosType() {
        return qosType;
    }

    public String getSecurityTokenUrl() {
        return securityTokenUrl;
    }

    public boolean isDetect() {
        return detect;
    }

    public int getDetectFreq() {
        return detectFreq;
    }

    public int getDetectDuration() {
        return detectDuration;
    }

    public int getDetectTimeout() {
        return detectTimeout;
    }
}
