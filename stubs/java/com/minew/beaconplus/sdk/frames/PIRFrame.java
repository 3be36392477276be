/*
 * Stand-in for the BLE beacon SDK (com.minew.beaconplus.sdk), which no registry serves: only the
 * members that this app calls.  A sensor frame.
 */
package com.minew.beaconplus.sdk.frames;

import com.minew.beaconplus.sdk.enums.FrameType;

public class PIRFrame extends MinewFrame {
    public PIRFrame(int radiotxPower) {
        super(FrameType.FramePIRSensor, radiotxPower);
    }
}
