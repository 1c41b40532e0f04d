/*
 * Holds the most recent last-known location across all enabled providers in one static field,
 * which refreshLocation updates and getLocation reads. No new fix is requested, so the result is
 * only as fresh as the providers' cached fixes.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;

/**
 * Caches the newest last known location of the phone's providers.
 */
public class LocationUtil {
    private static final String TAG = "ENQSDK";

    private static volatile Location location = null;

    public static void refreshLocation(Context context) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : lm.getProviders(true)) {
                Location last = lm.getLastKnownLocation(provider);
                // Only a strictly newer fix replaces the cached one, so a provider with an older
                // fix never overwrites a newer one.
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            }
        } catch (Exception e) {
            // For example, a missing location permission ends up here, and the cache keeps its
            // previous value.
            LogUtil.e(TAG, "refresh location failed:" + e.toString());
        }
    }

    /**
     * @return the cached location as {"lat","lng"}, empty when there is none
     */
    public static JSONObject getLocation(Context context) {
        JSONObject json = new JSONObject();
        // A local copy keeps lat and lng from the same fix even if refreshLocation swaps it
        // meanwhile.
        Location last = location;
        if (last != null) {
            try {
                json.put("lat", last.getLatitude());
                json.put("lng", last.getLongitude());
            } catch (Exception e) {
                LogUtil.e(TAG, "get location failed:" + e.toString());
            }
        }
        return json;
    }
}
