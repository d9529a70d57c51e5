/*
 * Runs 2 s after a DFU completes and reconnects to the activity's device through the adapter,
 * skipping the call when no device is set.
 */
package com.zenverex.dfu.sample;

import com.zenverex.dfu.sdk.OTAUtils;

import java.util.TimerTask;

class ReconnectAfterCompleteTask extends TimerTask {

    private final DfuProgressAdapter adapter;

    ReconnectAfterCompleteTask(DfuProgressAdapter adapter){
        this.adapter = adapter;
    }

    public void run() {
        if (adapter.activity.device != null) {
            OTAUtils.getInstance().connectToDevice(adapter.activity, adapter.activity.device);
        }
    }
}
