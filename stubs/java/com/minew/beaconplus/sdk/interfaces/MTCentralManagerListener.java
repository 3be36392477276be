/*
 * Stand-in for the BLE beacon SDK (com.minew.beaconplus.sdk), which no registry serves: only the
 * members that this app calls.  Told of the peripherals a scan found.
 */
package com.minew.beaconplus.sdk.interfaces;

import com.minew.beaconplus.sdk.MTPeripheral;

import java.util.List;

public interface MTCentralManagerListener {
    void onScanedPeripheral(List<MTPeripheral> peripherals);
}
