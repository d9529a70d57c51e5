/*
 * Receives the result of the bind that OTAUtils.connectToDevice starts. It stores the service on
 * the OTAUtils instance, initializes it and connects to the address already saved there. On an
 * unexpected disconnect it clears that reference.
 */
package com.zenverex.dfu.sdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class BleServiceConnection implements ServiceConnection {

    final OTAUtils owner;

    BleServiceConnection(OTAUtils owner){
        this.owner=owner;
    }

    @Override
    public void onServiceConnected(ComponentName componentName,
                                   IBinder service) {
        DfuLog.logDebug("dfu","autoConnectToBLE  --- onServiceConnected");
        owner.bleService = ((BluetoothBLeService.LocalBinder) service)
                .getService();
        owner.bleService.initialize();

        if (owner.deviceAddress != null) {
            owner.bleService.connect(owner.deviceAddress);
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // With bleService null, isDisconnected returns true and the send command methods write
        // nothing.
        owner.bleService = null;
    }
}
