/*
 * Keeps an in-memory, time-stamped log of default-network changes on the single process-wide
 * instance. register() installs a ConnectivityManager callback whose onAvailable and onLost append
 * (time, state) pairs through record(). getNetworkChangeInfo() reads back the pairs inside a time
 * window. The two lists grow in step and no method clears them, so index i of times always belongs
 * with index i of states.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.belmeno.tgpatask.TransceiverManager;

import java.util.ArrayList;

/**
 * Records each change of the default network as (time in ms, network state).
 */
public class NetworkChangeMonitor {
    private static final String TAG = "ENQSDK";

    /**
     * This list runs parallel to states; both change only in record, under the instance lock.
     */
    private final ArrayList<Long> times = new ArrayList<>();
    private final ArrayList<String> states = new ArrayList<>();
    /**
     * The field is non-null exactly while the callback is registered, and it doubles as the guard
     * against registering twice.
     */
    private ConnectivityManager.NetworkCallback callback = null;

    /**
     * A holder class, so the JVM creates INSTANCE on the first getInstance call, thread-safely and
     * without locking.
     */
    private static class NetworkChangeMonitorInstance {
        private static final NetworkChangeMonitor INSTANCE = new NetworkChangeMonitor();
    }

    private NetworkChangeMonitor() {
    }

    public static NetworkChangeMonitor getInstance() {
        return NetworkChangeMonitorInstance.INSTANCE;
    }

    public synchronized void register() {
        final Context context = TransceiverManager.getInstance().getAppContext();
        // Without an app context nothing is registered, and a later call can try again.
        if (callback != null || context == null) {
            return;
        }
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // The state is looked up when the callback fires, so the recorded value is
                // NetUtil's classification at that moment.
                record(NetUtil.getNetworkState(context));
            }

            @Override
            public void onLost(Network network) {
                record("NONE");
            }
        };
        try {
            ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).registerDefaultNetworkCallback(callback);
        } catch (Exception e) {
            // The field is reset so that a later register() is not blocked by a callback that
            // never got registered.
            callback = null;
            LogUtil.e(TAG, "register network callback failed:" + e.toString());
        }
    }

    public synchronized void unregister() {
        Context context = TransceiverManager.getInstance().getAppContext();
        if (callback == null || context == null) {
            return;
        }
        try {
            ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(callback);
        } catch (Exception e) {
            LogUtil.e(TAG, "unregister network callback failed:" + e.toString());
        }
        // The field is cleared even if unregistering threw, so register() can always install a
        // fresh callback afterwards.
        callback = null;
    }

    /**
     * The callback thread calls this method; the lock keeps both lists aligned for readers.
     */
    private synchronized void record(String state) {
        times.add(System.currentTimeMillis());
        states.add(state);
    }

    /**
     * @return the changes between from and to (ms) as "time:state" joined by ",", "" when none
     */
    public synchronized String getNetworkChangeInfo(long from, long to) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times.size(); i++) {
            long time = times.get(i);
            // Both ends are inclusive. For example, from=1000 and to=2000 with entries at 1000 and
            // 2500 gives "1000:WIFI".
            if (time >= from && time <= to) {
                sb.append(sb.length() > 0 ? "," : "").append(time).append(':').append(states.get(i));
            }
        }
        return sb.toString();
    }
}
