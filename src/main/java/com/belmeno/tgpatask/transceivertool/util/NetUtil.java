/*
 * Static helpers that probe the device's network: they classify the active connection as Wi-Fi or
 * a cellular generation, report which IP versions the interfaces carry, resolve a host through the
 * system resolver, check dotted IPv4 text and time UDP echo round trips. The methods are
 * independent and share no state. A failure inside one of their try blocks is logged under TAG and
 * turned into a fallback value, such as "NONE", "" or a list that is empty or shorter than asked
 * for.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class NetUtil {
    private static final String TAG = "ENQSDK";

    /**
     * @return "WIFI", "2G", "3G", "4G", "5G" or "NONE" for the active network
     */
    public static String getNetworkState(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // No active network, or one that is not yet connected, reads as "NONE" before any type
            // is checked.
            if (info == null || !info.isConnected()) {
                return "NONE";
            }
            // Only Wi-Fi returns early; every other transport, not only mobile, is classified by
            // its subtype below.
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            }
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                // IWLAN, which carries cellular service over Wi-Fi, is counted with LTE as "4G".
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return "4G";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5G";
                // An unknown or newer subtype reports "NONE" even though the connection is up.
                default:
                    return "NONE";
            }
        } catch (Exception e) {
            // This also catches a null ConnectivityManager and a SecurityException thrown when the
            // network-state permission is missing.
            LogUtil.e(TAG, "get network state failed:" + e.toString());
            return "NONE";
        }
    }

    /**
     * @return "4", "6" or "46": the IP versions of the addresses on the interfaces, "" when none
     */
    public static String getNetworkProtocol() {
        boolean v4 = false;
        boolean v6 = false;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr.isLoopbackAddress() || addr.isLinkLocalAddress()) {
                        continue;
                    }
                    v4 |= addr instanceof Inet4Address;
                    v6 |= addr instanceof Inet6Address;
                }
            }
        } catch (Exception e) {
            // getNetworkInterfaces may return null when there are no interfaces; Collections.list
            // then throws, and the result keeps whatever flags were set so far, possibly "".
            LogUtil.e(TAG, "get network protocol failed:" + e.toString());
        }
        return (v4 ? "4" : "") + (v6 ? "6" : "");
    }

    /**
     * @return the addresses the resolver gives for host, empty when it fails
     */
    public static ArrayList<String> getIPByLocalDns(String host) {
        ArrayList<String> list = new ArrayList<>();
        try {
            for (InetAddress addr : InetAddress.getAllByName(host)) {
                list.add(addr.getHostAddress());
            }
        } catch (Exception e) {
            // An unresolvable host ends here with the list still empty.
            LogUtil.e(TAG, "resolve " + host + " failed:" + e.toString());
        }
        return list;
    }

    public static boolean isIPv4(String text) {
        return text != null && text.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    }

    /**
     * Sends content count times and waits for each echo.
     *
     * @return one RTT per packet in ms ("%.3f"), "-1" when no echo came back within timeoutMs
     */
    public static ArrayList<String> sendUDPClient(String ip, int port, int count, String content, int timeoutMs) {
        ArrayList<String> rtts = new ArrayList<>();
        // content must be non-null, because this line runs outside the try and any exception here
        // reaches the caller.
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            // Each receive waits at most timeoutMs; a value of 0 would make it wait forever.
            socket.setSoTimeout(timeoutMs);
            InetSocketAddress target = new InetSocketAddress(ip, port);
            // An echo longer than this buffer is truncated to fit and still counts as a reply.
            byte[] buf = new byte[data.length + 1];
            for (int i = 0; i < count; i++) {
                // The clock starts before send, so each RTT includes the send call; nanoTime is
                // monotonic and unaffected by wall-clock changes.
                long t0 = System.nanoTime();
                try {
                    socket.send(new DatagramPacket(data, data.length, target));
                    socket.receive(new DatagramPacket(buf, buf.length));
                    // Nanoseconds become milliseconds, so 1,234,567 ns gives "1.235"; Locale.US
                    // keeps the dot as the decimal separator.
                    rtts.add(String.format(Locale.US, "%.3f", (System.nanoTime() - t0) / 1e6));
                } catch (IOException e) {
                    // A SocketTimeoutException is an IOException, so a lost packet adds "-1" and
                    // the loop moves on, keeping one entry per packet.
                    rtts.add("-1");
                }
            }
        } catch (Exception e) {
            // Socket creation failing, or a bad port or address, ends here and returns the entries
            // gathered so far.
            LogUtil.e(TAG, "udp send failed:" + e.toString());
        }
        return rtts;
    }
}
