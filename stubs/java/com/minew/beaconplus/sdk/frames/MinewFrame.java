/*
 * Stand-in for the BLE beacon SDK (com.minew.beaconplus.sdk), which no registry serves: only the
 * members that this app calls.  One advertised frame.
 */
package com.minew.beaconplus.sdk.frames;

import com.minew.beaconplus.sdk.enums.FrameType;

public class MinewFrame {
    public int advtxPower;
    private final FrameType frameType;
    private final int radiotxPower;

    public MinewFrame(FrameType frameType, int radiotxPower) {
        this.frameType = frameType;
        this.radiotxPower = radiotxPower;
        this.advtxPower = radiotxPower;
    }

    public FrameType getFrameType() { return frameType; }

    public int getRadiotxPower() { return radiotxPower; }
}
