/*
 * Callback for queryConnectedDevices, which passes the connected GATT devices, or null when it
 * reports none.
 */
package com.zenverex.dfu.sdk;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface DeviceListCallback {
    void onDevicesFound(List<BluetoothDevice> devices);
}
