/*
 * Rebuilds FoundDevice objects from a Parcel for the Parcelable mechanism. It reads name, address
 * and the BluetoothDevice in that fixed order into a new instance, and creates typed arrays of the
 * requested size.
 */
package com.zenverex.dfu.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

final class FoundDeviceCreator implements
        Parcelable.Creator<FoundDevice> {

    @Override
    public FoundDevice createFromParcel(Parcel source) {
        return readDevice(source);
    }

    @Override
    public FoundDevice[] newArray(int size) {
        return newDeviceArray(size);
    }

    public FoundDevice readDevice(Parcel in){
        FoundDevice device = new FoundDevice();
        device.name = in.readString();
        device.address = in.readString();
        // Parcel reads are positional, so this order must match the order the values were written
        // in. The BluetoothDevice class loader is needed to unparcel the nested Parcelable.
        device.device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        return device;
    }

    public FoundDevice[] newDeviceArray(int size){
        return new FoundDevice[size];
    }
};
