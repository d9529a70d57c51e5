/*
 * Handles a tap on a scan-list entry: it closes the scan dialog, stores that entry's device on the
 * activity and asks OTAUtils to connect to it.
 */
package com.zenverex.dfu.sample;

import android.view.View;
import android.widget.AdapterView;

import com.zenverex.dfu.sdk.OTAUtils;

class DeviceItemClickListener implements AdapterView.OnItemClickListener {
    private final OTAActivity activity;

    DeviceItemClickListener(OTAActivity activity){
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.scanDialog.dismiss();
        // position indexes the adapter's device list, so that list must match the rows the dialog
        // shows.
        activity.device = activity.scanAdapter.getDevices().get(position).getDevice();
        OTAUtils.getInstance().connectToDevice(activity, activity.device);
    }
}
