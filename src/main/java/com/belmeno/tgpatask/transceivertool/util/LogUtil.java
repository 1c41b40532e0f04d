package com.belmeno.tgpatask.transceivertool.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log: lines at or above the level (android.util.Log priorities, default INFO) go to
 * android.util.Log. Once checkDebugLogFile has found the debug log file, every line is also
 * appended to it; that file is what the log tasks upload.
 */
public class LogUtil {
    /**
     * Uses android.util.Log priorities (VERBOSE 2 up to ERROR 6). Lines below the level are not
     * sent to logcat.
     */
    private static volatile int level = Log.INFO;
    private static volatile String debugLogPath = null;

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    /**
     * @return true when the file exists; from then on every line is appended to it
     */
    public static boolean checkDebugLogFile(String path) {
        // Only an existing regular file enables the debug log, and it is never created here. A
        // later false result does not clear a path already set.
        if (new File(path).isFile()) {
            debugLogPath = path;
            return true;
        }
        return false;
    }

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, "V", tag, msg);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, "D", tag, msg);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, "I", tag, msg);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, "E", tag, msg);
    }

    private static void log(int priority, String letter, String tag, String msg) {
        if (priority >= level) {
            Log.println(priority, tag, msg);
        }
        // The file gets every line regardless of level, so VERBOSE lines land there even at the
        // default INFO.
        if (debugLogPath != null) {
            appendToFile(String.format(Locale.US, "%s %s/%s: %s\n",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()), letter, tag, msg));
        }
    }

    /**
     * synchronized so that lines from several threads are not interleaved. The file is opened,
     * appended to and closed once per line.
     */
    private static synchronized void appendToFile(String line) {
        try (FileWriter writer = new FileWriter(debugLogPath, true)) {
            writer.write(line);
        } catch (IOException e) {
            // Uses android.util.Log directly, so a failing file write cannot call back into this
            // class.
            Log.e("ENQSDK", "write log file failed:" + e.toString());
        }
    }
}
