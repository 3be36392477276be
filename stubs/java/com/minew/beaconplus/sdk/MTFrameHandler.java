/*
 * Stand-in for the BLE beacon SDK (com.minew.beaconplus.sdk), which no registry serves: only the
 * members that this app calls.  What a beacon last advertised.
 */
package com.minew.beaconplus.sdk;

import com.minew.beaconplus.sdk.frames.MinewFrame;

import java.util.ArrayList;

public class MTFrameHandler {
    private final String mac;
    private final String name;
    private final int battery;
    private final int rssi;
    private final long lastUpdate;
    private final ArrayList<MinewFrame> advFrames;

    public MTFrameHandler(String mac, String name, int battery, int rssi, long lastUpdate,
            ArrayList<MinewFrame> advFrames) {
        this.mac = mac;
        this.name = name;
        this.battery = battery;
        this.rssi = rssi;
        this.lastUpdate = lastUpdate;
        this.advFrames = advFrames;
    }

    public String getMac() { return mac; }

    public String getName() { return name; }

    public int getBattery() { return battery; }

    public int getRssi() { return rssi; }

    public long getLastUpdate() { return lastUpdate; }

    public ArrayList<MinewFrame> getAdvFrames() { return advFrames; }
}
