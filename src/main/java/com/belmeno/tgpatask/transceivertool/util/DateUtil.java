package com.belmeno.tgpatask.transceivertool.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
    /**
     * @return the current UTC time in the given SimpleDateFormat pattern
     */
    public static String getCurrentTime(String pattern) {
        // Locale.US keeps the digits ASCII whatever the device language. A new formatter per call
        // avoids sharing SimpleDateFormat across threads.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
