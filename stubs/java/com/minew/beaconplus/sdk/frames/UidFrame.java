/*
 * Stand-in for the BLE beacon SDK (com.minew.beaconplus.sdk), which no registry serves: only the
 * members that this app calls.  The Eddystone UID frame.
 */
package com.minew.beaconplus.sdk.frames;

import com.minew.beaconplus.sdk.enums.FrameType;

public class UidFrame extends MinewFrame {
    private final String namespaceId;
    private final String instanceId;

    public UidFrame(int radiotxPower, String namespaceId, String instanceId) {
        super(FrameType.FrameUID, radiotxPower);
        this.namespaceId = namespaceId;
        this.instanceId = instanceId;
    }

    public String getNamespaceId() { return namespaceId; }

    public String getInstanceId() { return instanceId; }
}
