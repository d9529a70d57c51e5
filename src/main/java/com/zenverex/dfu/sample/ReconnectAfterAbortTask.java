/*
 * Runs 2 s after a DFU abort and reconnects to the activity's device through the adapter, skipping
 * the call when no device is set.
 */
package com.zenverex.dfu.sample;

import com.zenverex.dfu.sdk.OTAUtils;

import java.util.TimerTask;

class ReconnectAfterAbortTask extends TimerTask {

    private final DfuProgressAdapter adapter;

    ReconnectAfterAbortTask(DfuProgressAdapter adapter){
        this.adapter = adapter;
    }

    public void run() {
        if (adapter.activity.device != null) {
            OTAUtils.getInstance().connectToDevice(adapter.activity, adapter.activity.device);
        }
    }
}
