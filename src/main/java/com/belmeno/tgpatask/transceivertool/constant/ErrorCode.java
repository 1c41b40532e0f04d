/*
 * Numeric error codes stored in task results. 0 means success, and the rest are grouped by
 * hundreds, e.g. 13xx for HTTP replies and 14xx for task execution. getKeyStr gives the same
 * number as text for the String maps that tasks report.
 */
package com.belmeno.tgpatask.transceivertool.constant;

public enum ErrorCode {
    SUCCESS(0),
    ERROR_PARAM_TASK_INVALID(1001),
    ERROR_PARAM_REQ_INVALID(1002),
    ERROR_CONFIG_FUNC_CLOSE(1101),
    ERROR_CONFIG_PARAM_INVALID(1102),
    ERROR_DATA_INIT_INVALID(1201),
    ERROR_DATA_INIT_PARSE(1202),
    ERROR_DATA_DNS_PARSE(1203),
    ERROR_HTTP_RESP_NULL(1301),
    ERROR_HTTP_RESP_INVALID(1302),
    ERROR_TASK_FAIL_UNKNOWN(1401),
    ERROR_TASK_OVER_MAXIMUM(1402),
    ERROR_STATUS_UNSUPPORT(1501),
    ERROR_PROCESS_EXECUTE_READ(1601),
    ERROR_NETSTACK_UNSUPPORT(1701);

    private final int key;

    ErrorCode(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    public String getKeyStr() {
        return String.valueOf(key);
    }
}
