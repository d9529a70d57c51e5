/*
 * Turns Nordic DFU progress callbacks into changes on the shared OTAActivity. Most events are only
 * logged, and progress updates the bar and label of the update button. Completion, abort and error
 * each leave dfuStatus at 0 and start a new Timer that reconnects to activity.device after 2000
 * ms.
 */
package com.zenverex.dfu.sample;

import com.zenverex.dfu.R;
import com.zenverex.dfu.sdk.DfuLog;

import java.util.Timer;

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;

class DfuProgressAdapter extends DfuProgressListenerAdapter {

    /**
     * Package-visible so the reconnect tasks can reach the activity through this adapter.
     */
    final OTAActivity activity;

    DfuProgressAdapter(OTAActivity activity){
        this.activity = activity;
    }

    public void onDeviceConnecting(String deviceAddress) {
        DfuLog.logDebug("dfu_up", "onDeviceConnecting" + deviceAddress);
    }

    public void onDfuProcessStarting(String deviceAddress) {
        DfuLog.logDebug("dfu_up", "onDfuProcessStarting" + deviceAddress);
    }

    public void onDeviceConnected(String deviceAddress) {
        DfuLog.logDebug("dfu_up", "onDeviceConnected");
    }

    public void onDfuProcessStarted(String deviceAddress) {
        DfuLog.logDebug("dfu_up", "onDfuProcessStarted");
    }

    public void onEnablingDfuMode(String deviceAddress) {
        DfuLog.logDebug("dfu_up", "onEnablingDfuMode");
    }

    public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
        // percent drives both the bar and the label, so 42 shows the updating text followed by
        // "42%".
        activity.upDfuView.setProgress(percent);
        activity.upDfuView.setText(activity.getString(R.string.dfu_is_uping) + percent + "%");
        DfuLog.logDebug("dfu_up", "onProgressChanged" + percent);
    }

    public void onFirmwareValidating(String deviceAddress) {
        DfuLog.logDebug("dfu_up", "onFirmwareValidating");
    }

    public void onDeviceDisconnecting(String deviceAddress) {
        DfuLog.logDebug("dfu_up", "onDeviceDisconnecting");
    }

    public void onDeviceDisconnected(String deviceAddress) {
        DfuLog.logDebug("dfu_up", "onDeviceDisconnected");
    }

    public void onDfuCompleted(String deviceAddress) {
        activity.upDfuView.setText(activity.getString(R.string.updfu_succeed));
        DfuLog.logDebug("dfu_up", "onDfuCompleted");
        // The reconnect runs after 2000 ms on a new Timer thread, and the task skips it if
        // activity.device is null by then.
        new Timer().schedule(new ReconnectAfterCompleteTask(this), 2000);
        activity.dfuStatus = 4;
        activity.dfuStatus = 0;
    }

    public void onDfuAborted(String deviceAddress) {
        DfuLog.logDebug("dfu_up", "onDfuAborted");
        new Timer().schedule(new ReconnectAfterAbortTask(this), 2000);
        activity.dfuStatus = 0;
    }

    public void onError(String deviceAddress, int error, int errorType, String message) {
        // An error takes the same recovery path as an abort: a reconnect after 2000 ms and
        // dfuStatus back to 0.
        new Timer().schedule(new ReconnectAfterErrorTask(this), 2000);
        activity.dfuStatus = 0;
        DfuLog.logDebug("dfu_up", "onError");
    }
}
