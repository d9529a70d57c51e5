/*
 * Gets the full filtered scan list whenever a device is added or its RSSI changes.
 */
package com.zenverex.dfu.sdk;

import java.util.ArrayList;

public interface OtaCallback {
    void onScanResult(ArrayList<FoundDevice> devices);
}
