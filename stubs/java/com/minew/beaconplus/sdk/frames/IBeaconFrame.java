/*
 * Stand-in for the BLE beacon SDK (com.minew.beaconplus.sdk), which no registry serves: only the
 * members that this app calls.  The iBeacon frame.
 */
package com.minew.beaconplus.sdk.frames;

import com.minew.beaconplus.sdk.enums.FrameType;

public class IBeaconFrame extends MinewFrame {
    private final String uuid;
    private final int battery;

    public IBeaconFrame(int radiotxPower, String uuid, int battery) {
        super(FrameType.FrameiBeacon, radiotxPower);
        this.uuid = uuid;
        this.battery = battery;
    }

    public String getUuid() { return uuid; }

    public int getBattery() { return battery; }
}
