package com.belmeno.tgpatask.transceivertool.cpp;

import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.net.InetAddress;
import java.util.Locale;

/**
 * Pings an address. The native library is not part of these sources: each probe is a timed
 * InetAddress.isReachable, so the payload is not sent.
 */
public class NativeManager {
    private static final String TAG = "ENQSDK";

    /**
     * The holder class creates the instance on the first getInstance call. The JVM makes that
     * class initialisation thread-safe.
     */
    private static class NativeManagerInstance {
        private static final NativeManager INSTANCE = new NativeManager();
    }

    private NativeManager() {
    }

    public static NativeManager getInstance() {
        return NativeManagerInstance.INSTANCE;
    }

    /**
     * Starts a probe every intervalMs.
     *
     * @return "<rtt ms>;" per probe ("%.3f"), "-1;" for no reply within timeoutMs, "-10;" when the
     * address can't be used
     */
    public String ping(String ip, byte[] payload, int count, int intervalMs, int timeoutMs) {
        InetAddress addr;
        try {
            addr = InetAddress.getByName(ip);
        } catch (Exception e) {
            LogUtil.e(TAG, "invalid ping address " + ip + ":" + e.toString());
            return "-10;";
        }
        StringBuilder sb = new StringBuilder();
        // A count of 0 or less returns "".
        for (int i = 0; i < count; i++) {
            long t0 = System.nanoTime();
            try {
                if (addr.isReachable(timeoutMs)) {
                    // Nanoseconds become ms with three decimals. For example, 12345678 ns gives
                    // "12.346;". Locale.US keeps "." as the decimal point.
                    sb.append(String.format(Locale.US, "%.3f;", (System.nanoTime() - t0) / 1e6));
                } else {
                    sb.append("-1;");
                }
                // The sleep fills the rest of the interval. With a 1000 ms interval and a 300 ms
                // probe, the sleep is 700 ms. A probe slower than the interval starts the next one
                // at once, and there is no sleep after the last probe.
                long rest = intervalMs - (System.nanoTime() - t0) / 1000000;
                if (i < count - 1 && rest > 0) {
                    Thread.sleep(rest);
                }
            } catch (InterruptedException e) {
                // This restores the interrupt flag and stops early, so the result can hold fewer
                // than count entries.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                sb.append("-1;");
            }
        }
        return sb.toString();
    }
}
