/*
 * Stand-in for the BLE beacon SDK (com.minew.beaconplus.sdk), which no registry serves: only the
 * members that this app calls.  A scanned beacon.
 */
package com.minew.beaconplus.sdk;

public class MTPeripheral {
    public MTFrameHandler mMTFrameHandler;

    public MTPeripheral(MTFrameHandler frameHandler) {
        mMTFrameHandler = frameHandler;
    }
}
