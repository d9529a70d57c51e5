/*
 * When the SDK reports its device list, empties the scan adapter and starts a new scan that
 * delivers results to activity.otaCallback; the list passed in isn't read.
 */
package com.zenverex.dfu.sample;

import android.bluetooth.BluetoothDevice;

import com.zenverex.dfu.sdk.DeviceListCallback;
import com.zenverex.dfu.sdk.DfuLog;
import com.zenverex.dfu.sdk.FoundDevice;
import com.zenverex.dfu.sdk.OTAUtils;

import java.util.ArrayList;
import java.util.List;

class ScanFinishedListener implements DeviceListCallback {
    private final OTAActivity activity;

    ScanFinishedListener(OTAActivity activity){
        this.activity = activity;
    }

    @Override
    public void onDevicesFound(List<BluetoothDevice> list) {
        DfuLog.logDebug("dfu", "is going scan");
        // Cleared first so results from an earlier scan aren't shown.
        activity.scanAdapter.setDevices(new ArrayList<FoundDevice>());
        OTAUtils.getInstance().startScan(activity, activity.otaCallback);
    }
}
