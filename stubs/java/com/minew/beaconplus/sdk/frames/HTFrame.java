/*
 * Stand-in for the BLE beacon SDK (com.minew.beaconplus.sdk), which no registry serves: only the
 * members that this app calls.  The temperature and humidity sensor frame.
 */
package com.minew.beaconplus.sdk.frames;

import com.minew.beaconplus.sdk.enums.FrameType;

public class HTFrame extends MinewFrame {
    private final double temperature;

    public HTFrame(int radiotxPower, double temperature) {
        super(FrameType.FrameHTSensor, radiotxPower);
        this.temperature = temperature;
    }

    public double getTemperature() { return temperature; }
}
