/*
 * Holds fixed values for pinging, task retries, logging and the QoS record path; the private
 * constructor keeps the class from being instantiated.
 */
package com.belmeno.tgpatask.transceivertool.constant;

public final class ConfigConsts {
    public static final int DEFAULT_PING_COUNT = 3;
    public static final int DEFAULT_PING_DURATION = 20;
    public static final int DEFAULT_PING_SIZE = 16;
    public static final int MAX_EXECUTE_COUNT = 3;
    public static final String LOG_TAG = "ENQSDK";
    /** QoS grant record, under the external files dir. */
    public static final String QOSLOCALFILE = "ENQSDK/.qosrecord";

    private ConfigConsts() {
    }
}
