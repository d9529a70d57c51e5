/*
 * Maps BLE service broadcasts onto the activity's state and views. Connect, connecting, disconnect
 * and scan end update the state or the search button and then refresh the screen. An update
 * broadcast only sets dfuStatus to 3. Branches are tested in order, so a scan end is checked
 * against the idle branch first and then against the updating one.
 */
package com.zenverex.dfu.sample;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenverex.dfu.R;
import com.zenverex.dfu.sdk.BluetoothBLeService;
import com.zenverex.dfu.sdk.DfuLog;

class GattBroadcastReceiver extends BroadcastReceiver {

    private final OTAActivity activity;

    GattBroadcastReceiver(OTAActivity activity){
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothBLeService.ACTION_GATT_CONNECTED.equals(action)) {
            activity.state = OTAActivity.STATE_CONNECTED;
            DfuLog.logDebug("broadcast", "ACTION_GATT_CONNECTED");
            activity.refreshView();
        } else if (BluetoothBLeService.ACTION_GATT_CONNECTING.equals(action)) {
            // While connecting, the search button is disabled and restyled, so it can't start a
            // second scan.
            DfuLog.logDebug("broadcast", "ACTION_GATT_ISCONNECTING");
            activity.searchButton.setEnabled(false);
            activity.searchButton.setBackgroundResource(R.drawable.btn_issearching_gamesir_shape);
            activity.searchButton.setText(activity.getString(R.string.is_searching));
            activity.searchButton.setTextColor(activity.getResources().getColor(R.color.colorblue));
            activity.searchButton.setTextSize(18.0f);
        } else if (BluetoothBLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
            DfuLog.logDebug("broadcast", "ACTION_GATT_DISCONNECTED");
            // A disconnect during an update keeps STATE_UPDATING; every other state falls back to
            // idle.
            if (activity.state != OTAActivity.STATE_UPDATING) {
                activity.state = OTAActivity.STATE_IDLE;
            }
            // Version data is cleared on each disconnect, so stale versions aren't kept for the
            // next pad.
            activity.currentVersion = null;
            activity.latestVersion = null;
            activity.versionState = null;
            activity.refreshView();
        } else if (BluetoothBLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
            DfuLog.logDebug("broadcast", "ACTION_GATT_SERVICES_DISCOVERED");
        } else if ("ACTION_GATT_SCANEND".equals(action) && activity.state == OTAActivity.STATE_IDLE) {
            DfuLog.logDebug("broadcast", "ACTION_GATT_SCANEND");
            activity.refreshView();
            // Pads were found but none was connected: the user picks one from the list.
            if (activity.scanAdapter.getCount() > 0) {
                activity.showScanDialog();
            }
        } else if ("ACTION_DFU_UPDATE".equals(action)) {
            activity.dfuStatus = 3;
        } else if ("ACTION_GATT_SCANEND".equals(action) && activity.state == OTAActivity.STATE_UPDATING && activity.dfuStatus == 2) {
            activity.dfuStatus = 0;
            activity.state = OTAActivity.STATE_IDLE;
            activity.refreshView();
        }
    }
}
