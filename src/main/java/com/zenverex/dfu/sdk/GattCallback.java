/*
 * Passes GATT events from the Bluetooth stack to BluetoothBLeService. It records the connection
 * state and broadcasts connect and disconnect, and starts service discovery once connected. It
 * hands discovered services to setupGattServices and forwards values of the data characteristic to
 * handleNotification. After each write it reads the characteristic back. The RSSI, reliable-write
 * and descriptor callbacks only log and call the base class.
 */
package com.zenverex.dfu.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

class GattCallback extends BluetoothGattCallback {

    final BluetoothBLeService service;

    GattCallback(BluetoothBLeService service){
        this.service = service;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                        int newState) {
        // Only CONNECTED and DISCONNECTED are handled; any other newState leaves connectionState
        // unchanged and sends no broadcast.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            DfuLog.logInfo("sendbroadcast","STATE_CONNECTED");
            service.log("--1111---onConnectionStateChange  status = ACTION_GATT_CONNECTED");
            service.connectionState = BluetoothGatt.STATE_CONNECTED;
            // connectionState is set before the broadcast, so a receiver that reads it sees the
            // new value.
            service.broadcastAction(BluetoothBLeService.ACTION_GATT_CONNECTED);
            // Attempts to discover services after successful
            // connection.
            BluetoothBLeService.gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            DfuLog.logInfo("sendbroadcast","STATE_DISCONNECTED");
            service.log("--1111---onConnectionStateChange  status = ACTION_GATT_DISCONNECTED");
            service.connectionState = BluetoothGatt.STATE_DISCONNECTED;
            service.broadcastAction(BluetoothBLeService.ACTION_GATT_DISCONNECTED);
            // A closed BluetoothGatt cannot be reused; Android needs a new connectGatt call for
            // the next connection.
            gatt.close();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        service.log("--2222---onServicesDiscovered  status = " + status);
        // A failed discovery is not retried; the status is only printed, so no services are set up
        // for this connection.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            service.setupGattServices(service.getServices());
        } else {
            System.out
                    .println("onServicesDiscovered received: " + status);
        }

    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {

        if (status == BluetoothGatt.GATT_SUCCESS) {
            service.log("--3333---onCharacteristicRead  status = " + status);
            final StringBuilder stringBuilder = new StringBuilder();
            final byte[] data = characteristic.getValue();
            for (byte byteChar : data) {
                stringBuilder.append(String.format("%02x ", byteChar & 0xff));
            }

            // UUID.toString gives lowercase hex, which matches the lowercase constant; successful
            // reads of any other characteristic are not forwarded.
            if (GattUuids.dataCharUuid.equals(characteristic.getUuid()
                    .toString())) {
                service.handleNotification(
                        ExtraKeys.keyCodeFromServiceAction, characteristic);
                // While readRequested stays true, each successful read issues the next one, so
                // reads repeat until the service clears the flag.
                if (service.readRequested) {
                    service.readCharacteristic(characteristic);
                }
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        // Notifications take the same handleNotification path as reads but with no UUID check, so
        // every notifying characteristic is forwarded.
        service.handleNotification(
                ExtraKeys.keyCodeFromServiceAction, characteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        service.log("--5555---onCharacteristicWrite  characteristic uuid = "
                + GattUuids.describeUuid(characteristic.getUuid()
                .toString()," unkonw"));
        // This runs for every write callback whatever the status, so a failed write still triggers
        // a read of the same characteristic.
        service.readCharacteristic(characteristic);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        service.log("--6666---onReadRemoteRssi  status = " + status);
        super.onReadRemoteRssi(gatt, rssi, status);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);
        service.log("--7777---onReliableWriteCompleted  status = " + status);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt,
                                 BluetoothGattDescriptor descriptor, int status) {
        service.log("--8888---onDescriptorRead  status = " + status);
        super.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor, int status) {
        service.log("--9999---onDescriptorWrite  status = " + status);
        super.onDescriptorWrite(gatt, descriptor, status);
    }


}
