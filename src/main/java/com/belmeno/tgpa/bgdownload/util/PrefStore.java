/*
 * Stores strings in the app's private preferences file named PREF_NAME, fetching it through the
 * application context on every call.
 */
package com.belmeno.tgpa.bgdownload.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefStore {

    private static final String PREF_NAME = "tgpa_bg_predownload";

    private static SharedPreferences getPrefs() {
        return AppEnvironment.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background.
        getPrefs().edit().putString(key, value).apply();
    }

    public static String getString(String key, String def) {
        return getPrefs().getString(key, def);
    }
}
