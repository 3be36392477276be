/*
 * Stand-in for the BLE beacon SDK (com.minew.beaconplus.sdk), which no registry serves: only the
 * members that this app calls.  The Eddystone URL frame.
 */
package com.minew.beaconplus.sdk.frames;

import com.minew.beaconplus.sdk.enums.FrameType;

public class UrlFrame extends MinewFrame {
    private final String urlString;

    public UrlFrame(int radiotxPower, String urlString) {
        super(FrameType.FrameURL, radiotxPower);
        this.urlString = urlString;
    }

    public String getUrlString() { return urlString; }
}
