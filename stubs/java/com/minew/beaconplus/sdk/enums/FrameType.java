/*
 * Stand-in for the BLE beacon SDK (com.minew.beaconplus.sdk), which no registry serves: only the
 * members that this app calls.  The kinds of advertised frame.
 */
package com.minew.beaconplus.sdk.enums;

public enum FrameType {
    FrameInfo,
    FrameiBeacon,
    FrameUID,
    FrameURL,
    FrameTLM,
    FrameAccSensor,
    FrameHTSensor,
    FrameLightSensor,
    FrameForceSensor,
    FramePIRSensor,
    FrameTamperProof,
    FrameTempSensor,
    FrameTVOCSensor
}
