/*
 * Stand-in for the BLE beacon SDK (com.minew.beaconplus.sdk), which no registry serves: only the
 * members that this app calls. The scanning manager: it reads the Bluetooth state from Android's
 * BluetoothAdapter and its broadcasts, and keeps the scan and the peripheral cache. No radio is
 * driven: deliverScanResults stands for the radio, handing in the peripherals it hears.
 */
package com.minew.beaconplus.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.minew.beaconplus.sdk.enums.BluetoothState;
import com.minew.beaconplus.sdk.interfaces.MTCentralManagerListener;
import com.minew.beaconplus.sdk.interfaces.OnBluetoothStateChangedListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MTCentralManager {
    private static MTCentralManager instance;

    private final Context context;
    private final Map<String, MTPeripheral> scanned = new LinkedHashMap<>();
    private MTCentralManagerListener scanListener;
    private OnBluetoothStateChangedListener stateListener;
    private BroadcastReceiver stateReceiver;
    private boolean serviceStarted;
    private boolean scanning;

    private MTCentralManager(Context context) {
        this.context = context;
    }

    public static synchronized MTCentralManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new MTCentralManager(app);
        }
        return instance;
    }

    public synchronized void startService() {
        serviceStarted = true;
    }

    public synchronized void stopService() {
        stopScan();
        serviceStarted = false;
    }

    public BluetoothState getBluetoothState(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            return BluetoothState.BluetoothStateNotSupported;
        }
        return adapter.isEnabled() ? BluetoothState.BluetoothStatePowerOn : BluetoothState.BluetoothStatePowerOff;
    }

    public void setBluetoothChangedListener(OnBluetoothStateChangedListener listener) {
        stateListener = listener;
    }

    /** Registers once for the adapter's state changes, which are told to the state listener. */
    public synchronized void registerBleChangeBroadcast() {
        if (stateReceiver != null) {
            return;
        }
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                OnBluetoothStateChangedListener listener = stateListener;
                if (listener == null) {
                    return;
                }
                if (state == BluetoothAdapter.STATE_ON) {
                    listener.onStateChanged(BluetoothState.BluetoothStatePowerOn);
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    listener.onStateChanged(BluetoothState.BluetoothStatePowerOff);
                }
            }
        };
        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void setMTCentralManagerListener(MTCentralManagerListener listener) {
        scanListener = listener;
    }

    public synchronized void startScan() {
        scanning = serviceStarted;
    }

    public synchronized void stopScan() {
        scanning = false;
    }

    /** Empties the cache of scanned peripherals. */
    public synchronized void clear() {
        scanned.clear();
    }

    public synchronized void disconnect(MTPeripheral peripheral) {
        scanned.values().remove(peripheral);
    }

    /**
     * Stands for the radio: while scanning, the peripherals heard join the cache (replacing the
     * same MAC's earlier advertisement) and the whole cache is handed to the scan listener.
     */
    public void deliverScanResults(java.util.List<MTPeripheral> peripherals) {
        ArrayList<MTPeripheral> found;
        synchronized (this) {
            if (!scanning) {
                return;
            }
            for (MTPeripheral peripheral : peripherals) {
                scanned.put(peripheral.mMTFrameHandler.getMac(), peripheral);
            }
            found = new ArrayList<>(scanned.values());
        }
        MTCentralManagerListener listener = scanListener;
        if (listener != null) {
            listener.onScanedPeripheral(found);
        }
    }
}
