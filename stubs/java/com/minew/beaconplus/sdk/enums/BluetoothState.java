/*
 * Stand-in for the BLE beacon SDK (com.minew.beaconplus.sdk), which no registry serves: only the
 * members that this app calls.  Bluetooth adapter states.
 */
package com.minew.beaconplus.sdk.enums;

public enum BluetoothState {
    BluetoothStatePowerOn,
    BluetoothStatePowerOff,
    BluetoothStateNotSupported
}
