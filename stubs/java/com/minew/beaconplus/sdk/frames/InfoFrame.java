/*
 * Stand-in for the BLE beacon SDK (com.minew.beaconplus.sdk), which no registry serves: only the
 * members that this app calls.  The device information frame.
 */
package com.minew.beaconplus.sdk.frames;

import com.minew.beaconplus.sdk.enums.FrameType;

public class InfoFrame extends MinewFrame {
    private final int batteryVoltage;

    public InfoFrame(int radiotxPower, int batteryVoltage) {
        super(FrameType.FrameInfo, radiotxPower);
        this.batteryVoltage = batteryVoltage;
    }

    public int getBatteryVoltage() { return batteryVoltage; }
}
