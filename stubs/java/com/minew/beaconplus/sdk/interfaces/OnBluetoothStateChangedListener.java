/*
 * Stand-in for the BLE beacon SDK (com.minew.beaconplus.sdk), which no registry serves: only the
 * members that this app calls.  Told when the Bluetooth adapter changes state.
 */
package com.minew.beaconplus.sdk.interfaces;

import com.minew.beaconplus.sdk.enums.BluetoothState;

public interface OnBluetoothStateChangedListener {
    void onStateChanged(BluetoothState state);
}
