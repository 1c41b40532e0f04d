/*
 * Reads the current Wi-Fi connection's signal as a 0..4 level and returns it in a map under
 * "strength". The value is "" when no Wi-Fi is connected or the lookup fails.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.HashMap;

public class WifiUtil {
    private static final String TAG = "ENQSDK";

    /**
     * @return "strength": the signal level (0..4) of the connected Wi-Fi, "" when none is connected
     */
    public static HashMap<String, String> getWifiInfo(Context context) {
        HashMap<String, String> map = new HashMap<>();
        // The value is preset so the key is present even when the lookup fails.
        map.put("strength", "");
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            // Only a link whose supplicant state is COMPLETED, meaning association and
            // authentication are finished, counts as connected.
            if (info != null && info.getSupplicantState() == SupplicantState.COMPLETED) {
                // calculateSignalLevel spreads RSSI over 5 levels, so a strong -50 dBm signal
                // gives "4".
                map.put("strength", String.valueOf(WifiManager.calculateSignalLevel(info.getRssi(), 5)));
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "get wifi info failed:" + e.toString());
        }
        return map;
    }
}
