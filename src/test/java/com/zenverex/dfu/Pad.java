package com.zenverex.dfu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.zenverex.dfu.sample.OTAActivity;
import com.zenverex.dfu.sdk.BluetoothBLeService;
import com.zenverex.dfu.sdk.OTAUtils;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Test stand-in for the gamepad, through Robolectric's Bluetooth shadows: its service 00008650
 * holds the data characteristic 00008655 (write, notify) with its client config descriptor.
 */
public class Pad {
    static final UUID SERVICE = UUID.fromString("00008650-0000-1000-8000-00805f9b34fb");
    static final UUID DATA = UUID.fromString("00008655-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public volatile BluetoothGatt gatt;
    public BluetoothGattCharacteristic data;

    public Pad(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            data = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
            data.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ
                    | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(data);
            shadowOf(newGatt).addDiscoverableService(service);
            shadowOf(newGatt).allowCharacteristicNotification(data);
        });
    }

    /**
     * The app keeps its singletons across Robolectric's tests: start each test from a fresh app,
     * with the one Bluetooth adapter, turned on, that OTAUtils holds.
     */
    public static BluetoothAdapter freshApp() {
        OTAUtils old = ReflectionHelpers.getStaticField(OTAUtils.class, "instance");
        if (old != null) {
            old.stopScan();
        }
        ReflectionHelpers.setStaticField(OTAUtils.class, "instance", null);
        ReflectionHelpers.setStaticField(OTAActivity.class, "currentVersion", null);
        BluetoothBLeService.gatt = null;
        BluetoothAdapter adapter = ReflectionHelpers.getStaticField(OTAUtils.class, "bluetoothAdapter");
        ReflectionHelpers.setStaticField(BluetoothAdapter.class, "sAdapter", adapter);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            adapter.stopLeScan(callback);
        }
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** A user presses search and the pad, in reach, takes the connection. */
    public void connectFrom(Activity activity) {
        activity.findViewById(R.id.tv_search_gamesir).performClick();
        advertise(-50);
        acceptConnection();
    }

    /** The pad shows up in the running scan. */
    public void advertise(int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, new byte[0]);
        }
        idle();
    }

    /** The pad takes the connection the app asked for. */
    public void acceptConnection() {
        idle();
        if (gatt == null) {
            fail("the app did not connect to " + device.getName());
        }
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle();
    }

    /** The pad sends a report as a notification of its data characteristic. */
    public void send(int... report) {
        byte[] bytes = new byte[report.length];
        for (int i = 0; i < report.length; i++) {
            bytes[i] = (byte) report[i];
        }
        data.setValue(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
        idle();
    }

    public byte[] written() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /** A 20-byte key report (0xA1): sticks are 10-bit, triggers 8-bit, keys the bytes 9 to 12. */
    public static int[] keyReport(int lx, int ly, int rx, int ry, int l2, int r2, int... keyBytes) {
        int[] r = new int[20];
        r[0] = 0xA1;
        r[2] = lx >> 2;
        r[3] = ((lx & 3) << 6) | (ly >> 4);
        r[4] = ((ly & 0xF) << 4) | (rx >> 6);
        r[5] = ((rx & 0x3F) << 2) | (ry >> 8);
        r[6] = ry & 0xFF;
        r[7] = l2;
        r[8] = r2;
        System.arraycopy(keyBytes, 0, r, 9, keyBytes.length);
        return r;
    }

    /** A 20-byte state report (0xC9) with the version major.minor in bytes 12 and 11. */
    public static int[] stateReport(int major, int minor) {
        int[] r = new int[20];
        r[0] = 0xC9;
        r[11] = minor;
        r[12] = major;
        return r;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for the app's timers and HTTP threads. */
    public static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
