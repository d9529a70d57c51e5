/*
 * Filters LE scan results for OTAUtils. A device passes only if its address and name are both
 * non-empty and its lowercased name contains "gamesir". Each passing device becomes the owner's
 * deviceAddress and is added or updated in the owner's list with its RSSI.
 */
package com.zenverex.dfu.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

class LeScanHandler implements BluetoothAdapter.LeScanCallback {

    final OTAUtils owner;
    LeScanHandler(OTAUtils owner){
        this.owner=owner;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi,
                         byte[] scanRecord) {

        DfuLog.logDebug("dfu",
                "scanLeDevice2 find device " + device.getName()
                        + " " + device.getAddress().toString()
                        + ", rssi:" + rssi);

        if (!TextUtils.isEmpty(device.getAddress())
                && !TextUtils.isEmpty(device.getName())
                && device.getName().toLowerCase().contains("gamesir")) {
            // Each match overwrites the address, so after a scan it holds the last matching device
            // seen.
            owner.deviceAddress = device.getAddress();
            DfuLog.logInfo("dfu", "获得手柄" + device.getName());
            if (owner.deviceAddress != null) {
                owner.addOrUpdateDevice(device, rssi);
            }
        }

    }
}
