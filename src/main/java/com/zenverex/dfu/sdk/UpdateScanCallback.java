/*
 * Runs the second half of OTAUtils.startUpdate. On each scan report it looks for a device whose
 * lowercased name contains "dfu", stops the scan, and starts the DFU transfer with the stored zip
 * path and context.
 */
package com.zenverex.dfu.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;

class UpdateScanCallback implements OtaCallback {

    final OTAUtils owner;
    final Context context;
    final String filePath;

    UpdateScanCallback(OTAUtils owner,Context context,String filePath){
        this.owner = owner;
        this.context = context;
        this.filePath = filePath;
    }

    @Override
    public void onScanResult(ArrayList<FoundDevice> devices) {
        for (FoundDevice foundDevice : devices) {
            BluetoothDevice device = foundDevice.getDevice();
            // LeScanHandler admits only devices with a non-empty name, and the match ignores case
            // through toLowerCase.
            if (device.getName().toLowerCase().contains("dfu")) {
                owner.stopScan();
                DfuLog.logInfo("updfu", "is going to update " + device.getName() + foundDevice.getRssi());
                owner.performDfu(context,filePath, device);
            }
        }
    }
}
