/*
 * Ends a scan from the Timer thread after the delay set in OTAUtils.startScan. If the scan is
 * still running, it clears the flag, stops the scan with the owner's current callback and
 * broadcasts ACTION_GATT_SCANEND. If stopScan already ran, it does nothing.
 */
package com.zenverex.dfu.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.TimerTask;

class ScanTimeoutTask extends TimerTask {

    final OTAUtils owner;
    final Context context;

    ScanTimeoutTask(OTAUtils owner,Context context){
        this.owner=owner;
        this.context=context;
    }

    public void run() {
        try {
            if (owner.scanning) {
                owner.scanning = false;
                DfuLog.logDebug("dfu",
                        "autoConnectToBLE --- stopLeScan");
                OTAUtils.bluetoothAdapter.stopLeScan(owner.scanCallback);

                Intent bleIntent = new Intent(
                        "ACTION_GATT_SCANEND");
                context.sendBroadcast(bleIntent);
            }
        } catch (Exception e) {
            // The exception is logged and not rethrown, because an exception escaping a TimerTask
            // ends its Timer thread.
            DfuLog.logError("dfu",
                    "autoConnectToBLE  --- stopLeScan, "
                            + e.toString());
        }

    }
}
