/*
 * Tracks the serving cell's id and signal strength as strings in one map. The map is filled when
 * register starts listening for cell info and refreshed by each change callback. register,
 * unregister, update and getBaseStation all synchronize on the singleton, so readers never see a
 * cid from one update next to a dbm from another. register does nothing while a listener is set or
 * before the SDK has a context; unregister stops the updates and lets register start again.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.belmeno.tgpatask.TransceiverManager;

import java.util.HashMap;
import java.util.List;

/**
 * Keeps the serving cell's id and signal (dBm), from the phone's cell info updates.
 */
public class BaseStationManager {
    private static final String TAG = "ENQSDK";

    /**
     * Holds only "cid" and "dbm", which update always sets together; readers get copies.
     */
    private final HashMap<String, String> baseStation = new HashMap<>();
    /**
     * Non-null while listening; it is the guard that makes register and unregister safe to repeat.
     */
    private PhoneStateListener listener = null;

    private static class BaseStationManagerInstance {
        private static final BaseStationManager INSTANCE = new BaseStationManager();
    }

    private BaseStationManager() {
        baseStation.put("cid", "");
        baseStation.put("dbm", "");
    }

    public static BaseStationManager getInstance() {
        return BaseStationManagerInstance.INSTANCE;
    }

    public synchronized void register() {
        Context context = TransceiverManager.getInstance().getAppContext();
        if (listener != null || context == null) {
            return;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Runnable::run as the executor runs onCellInfoChanged on the delivering thread with
            // no handoff; the lock on update orders it against readers.
            listener = new PhoneStateListener(Runnable::run) {
                @Override
                public void onCellInfoChanged(List<CellInfo> cellInfo) {
                    update(cellInfo);
                }
            };
            tm.listen(listener, PhoneStateListener.LISTEN_CELL_INFO);
            // Seeds the values at once instead of waiting for the first change; a null list from
            // getAllCellInfo is ignored by update.
            update(tm.getAllCellInfo());
        } catch (Exception e) {
            // A failure, such as a missing permission, is logged and leaves the stored values as
            // they were.
            LogUtil.e(TAG, "listen cell info failed:" + e.toString());
        }
    }

    public synchronized void unregister() {
        Context context = TransceiverManager.getInstance().getAppContext();
        if (listener == null || context == null) {
            return;
        }
        ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(listener, PhoneStateListener.LISTEN_NONE);
        listener = null;
    }

    private synchronized void update(List<CellInfo> cells) {
        if (cells == null) {
            return;
        }
        for (CellInfo cell : cells) {
            // Only a registered cell describes the serving cell, so neighbour cells are skipped.
            if (!cell.isRegistered()) {
                continue;
            }
            CellIdentity id = cell.getCellIdentity();
            // Each radio type has its own id getter; a type not listed here stores "-1".
            long cid = id instanceof CellIdentityLte ? ((CellIdentityLte) id).getCi()
                    : id instanceof CellIdentityNr ? ((CellIdentityNr) id).getNci()
                    : id instanceof CellIdentityWcdma ? ((CellIdentityWcdma) id).getCid()
                    : id instanceof CellIdentityGsm ? ((CellIdentityGsm) id).getCid()
                    : id instanceof CellIdentityCdma ? ((CellIdentityCdma) id).getBasestationId() : -1;
            baseStation.put("cid", String.valueOf(cid));
            baseStation.put("dbm", String.valueOf(cell.getCellSignalStrength().getDbm()));
            // The first registered cell wins; if there is none, the previous values stay.
            return;
        }
    }

    /**
     * @return "cid" and "dbm" of the serving cell, both "" before any cell info came
     */
    public synchronized HashMap<String, String> getBaseStation() {
        // Returns a copy, so callers can neither change the shared map nor read it while update
        // writes.
        return new HashMap<>(baseStation);
    }
}
