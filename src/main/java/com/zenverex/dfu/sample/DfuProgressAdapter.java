package com.zenverex.dfu.sample;

import com.zenverex.dfu.R;
import com.zenverex.dfu.sdk.DfuLog;

import java.util.Timer;

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;

/**
 * Mirrors Nordic DFU progress onto the update button; completion, abort and error all reconnect to
 * the pad after 2 s.
 */
class DfuProgressAdapter extends DfuProgressListenerAdapter {

    final OTAActivity activity;

    DfuProgressAdapter(OTAActivity activity){
        this.activity = activity;
    }

    public void onDeviceConnecting(String str) {
        DfuLog.logDebug("dfu_up", "onDeviceConnecting" + str);
    }

    public void onDfuProcessStarting(String str) {
        DfuLog.logDebug("dfu_up", "onDfuProcessStarting" + str);
    }

    public void onDeviceConnected(String str) {
        DfuLog.logDebug("dfu_up", "onDeviceConnected");
    }

    public void onDfuProcessStarted(String str) {
        DfuLog.logDebug("dfu_up", "onDfuProcessStarted");
    }

    public void onEnablingDfuMode(String str) {
        DfuLog.logDebug("dfu_up", "onEnablingDfuMode");
    }

    /**
     * The first int is the percentage, shown both as bar progress and as text, e.g. 42 gives the
     * in-progress label followed by "42%".
     */
    public void onProgressChanged(String str, int i, float f, float f2, int i2, int i3) {
        activity.upDfuView.setProgress(i);
        activity.upDfuView.setText(activity.getString(R.string.dfu_is_uping) + i + "%");
        DfuLog.logDebug("dfu_up", "onProgressChanged" + i);
    }

    public void onFirmwareValidating(String str) {
        DfuLog.logDebug("dfu_up", "onFirmwareValidating");
    }

    public void onDeviceDisconnecting(String str) {
        DfuLog.logDebug("dfu_up", "onDeviceDisconnecting");
    }

    public void onDeviceDisconnected(String str) {
        DfuLog.logDebug("dfu_up", "onDeviceDisconnected");
    }

    public void onDfuCompleted(String str) {
        activity.upDfuView.setText(activity.getString(R.string.updfu_succeed));
        DfuLog.logDebug("dfu_up", "onDfuCompleted");
        // The 2 s delay gives the pad time to reboot after flashing before the reconnect.
        new Timer().schedule(new ReconnectAfterCompleteTask(this), 2000);
        activity.dfuStatus = 4;
        // The 4 is overwritten at once, so dfuStatus always ends at 0 here.
        activity.dfuStatus = 0;
    }

    public void onDfuAborted(String str) {
        DfuLog.logDebug("dfu_up", "onDfuAborted");
        new Timer().schedule(new ReconnectAfterAbortTask(this), 2000);
        activity.dfuStatus = 0;
    }

    public void onError(String str, int i, int i2, String str2) {
        // Errors are handled like aborts: status reset and a delayed reconnect.
        new Timer().schedule(new ReconnectAfterErrorTask(this), 2000);
        activity.dfuStatus = 0;
        DfuLog.logDebug("dfu_up", "onError");
    }
}
