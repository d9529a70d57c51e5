/*
 * Holds one discovered Bluetooth device with its name, address, signal strength and platform
 * device object, and can be passed through a Parcel via CREATOR.
 */
package com.zenverex.dfu.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class FoundDevice implements Parcelable {
	String name, address;
	private int rssi;
	BluetoothDevice device;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	/**
	 * The address is read from device, so device must not be null; rssi stays 0.
	 */
	public FoundDevice(String name, BluetoothDevice device) {
		this.name = name;
		this.address = device.getAddress();
		this.device = device;
	}

	public FoundDevice(BluetoothDevice device, int rssi) {
		// The name comes from the device itself and may be null.
		this.name = device.getName();
		this.address = device.getAddress();
		this.device = device;
		this.rssi = rssi;
	}

	public static final Parcelable.Creator<FoundDevice> CREATOR = new FoundDeviceCreator();

	FoundDevice() {
		super();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only name, address and device are written, in this order; whatever reads the parcel must
		// read them in the same order.
		dest.writeString(name); // 蓝牙设备的名称 String
		dest.writeString(address); // 蓝牙设备的MAC地址 String
		dest.writeParcelable(device, PARCELABLE_WRITE_RETURN_VALUE); // 蓝牙设备 BluetoothDevice
	}
}
