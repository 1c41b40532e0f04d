package com.belmeno.tgpatask.transceivertool.util;

import java.util.UUID;

public class CosSigUtil {
    /**
     * @return a random id, e.g. for one task run or one random DNS name
     */
    public static String getUUID() {
        // A random version 4 UUID: 36 characters with hyphens.
        return UUID.randomUUID().toString();
    }
}
