/*
 * Receives scan results, copies them into the activity's list adapter and connects by itself to
 * the first device whose lower-cased name contains "gamesir-t1d".
 */
package com.zenverex.dfu.sample;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.zenverex.dfu.R;
import com.zenverex.dfu.sdk.DfuLog;
import com.zenverex.dfu.sdk.FoundDevice;
import com.zenverex.dfu.sdk.OTAUtils;
import com.zenverex.dfu.sdk.OtaCallback;

import java.util.ArrayList;

class DeviceScanListener implements OtaCallback {
    private final OTAActivity activity;

    DeviceScanListener(OTAActivity activity){
        this.activity = activity;
    }

    @Override
    public void onScanResult(ArrayList<FoundDevice> deviceList) {
        // A new list is handed to the adapter, so later changes to deviceList by the caller don't
        // alter the shown list.
        activity.scanAdapter.setDevices(new ArrayList<FoundDevice>(deviceList));
        for (FoundDevice foundDevice : deviceList) {
            DfuLog.logDebug("dfu", foundDevice.getName());
            BluetoothDevice device = foundDevice.getDevice();
            DfuLog.logDebug("dfu", device.getName());
            // Only the device name is lower-cased, so "GameSir-T1D" becomes "gamesir-t1d" and
            // matches; devices with an empty address or name are skipped.
            if (!TextUtils.isEmpty(device.getAddress()) && !TextUtils.isEmpty(device.getName()) && device.getName().toLowerCase().contains("gamesir-t1d")) {
                OTAUtils.getInstance().stopScan();
                activity.searchButton.setText(activity.getString(R.string.is_connecting));
                activity.device = device;
                DfuLog.logDebug("dfuconnect", "connectToBle " + device.getName() + " " + foundDevice.getRssi());
                OTAUtils.getInstance().connectToDevice(activity, device);
                // Returning stops at the first match, so one batch of results starts at most one
                // connection.
                return;
            }
        }
    }
}
