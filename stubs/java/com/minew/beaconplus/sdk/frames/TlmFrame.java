/*
 * Stand-in for the BLE beacon SDK (com.minew.beaconplus.sdk), which no registry serves: only the
 * members that this app calls.  The Eddystone TLM (telemetry) frame.
 */
package com.minew.beaconplus.sdk.frames;

import com.minew.beaconplus.sdk.enums.FrameType;

public class TlmFrame extends MinewFrame {
    private final double temperature;
    private final int batteryVol;
    private final int secCount;
    private final int advCount;

    public TlmFrame(int radiotxPower, double temperature, int batteryVol, int secCount, int advCount) {
        super(FrameType.FrameTLM, radiotxPower);
        this.temperature = temperature;
        this.batteryVol = batteryVol;
        this.secCount = secCount;
        this.advCount = advCount;
    }

    public double getTemperature() { return temperature; }

    public int getBatteryVol() { return batteryVol; }

    public int getSecCount() { return secCount; }

    public int getAdvCount() { return advCount; }
}
