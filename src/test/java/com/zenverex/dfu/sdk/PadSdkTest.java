/*
 * Checks the pad SDK through a simulated pad: the test registers itself as the key listener,
 * connects through OTAUtils, and then sends raw reports. The callbacks log what they hear into
 * heard and keep copies of the last key arrays, and each test asserts on that log and those
 * copies. Further tests cover the checksummed 20-byte commands, the service's connect and
 * disconnect intents, the connected-device query and FoundDevice parcelling.
 */
package com.zenverex.dfu.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.zenverex.dfu.Pad;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** The pad's SDK: its packets read through the service's notification path, and its commands. */
@RunWith(RobolectricTestRunner.class)
public class PadSdkTest implements KeyEventListener {
    /**
     * Application whose broadcasts the tests inspect through its shadow.
     */
    Application app;
    Pad pad;
    /**
     * Callback log in arrival order; tests compare it whole, so an extra or missing callback
     * fails.
     */
    final List<String> heard = new ArrayList<>();
    /**
     * Copies of the arrays from the most recent onKeyCode call; these stay null until a key report
     * gets through.
     */
    int[] key3d;
    int[] keyCodes;

    @Override
    public void onVersion(String version) {
        heard.add("version=" + version);
    }

    @Override
    public void onCalibrated(boolean calibrated) {
        heard.add("calibrated " + calibrated);
    }

    @Override
    public void onKey3d(int[] key3d) {
        heard.add("key3d");
    }

    @Override
    public void onKeyCode(int[] key3d, int[] keyCode) {
        heard.add("keys");
        // Cloned so the assertions see the values as they were at the callback, whatever later
        // happens to the passed arrays.
        this.key3d = key3d.clone();
        this.keyCodes = keyCode.clone();
    }

    @Before
    public void connectThePad() {
        // Run before each test, ahead of reading the application and building the pad.
        Pad.freshApp();
        app = RuntimeEnvironment.getApplication();
        pad = new Pad("00:11:22:33:44:55", "Gamesir-T1d-8A3C");
    }

    /**
     * Listening is started and the listener set before connecting, so reports sent once the pad
     * accepts reach this test.
     */
    void listenToTheConnectedPad() {
        OTAUtils.getInstance().startKeyListening(app);
        OTAUtils.getInstance().setListener(this);
        OTAUtils.getInstance().connectToDevice(app, pad.device);
        pad.acceptConnection();
    }

    @Test
    public void aKeyReportGivesSticksTriggersKeysAndTouch() {
        listenToTheConnectedPad();
        // Touch bytes are set by hand below: x=300 gives 300>>2=75 in byte 13, and y=700 gives
        // 700>>4=43 in byte 14 and (700&0xF)<<4=0xC0 in byte 15. Decoding gives 43*16+12=700, and
        // 75*4=300 because 300's low two bits are zero.
        int[] report = Pad.keyReport(515, 1023, 0, 600, 255, 17, 0x04 | 0x02, 0x10, 5, 0x80);
        report[13] = 300 >> 2;
        report[14] = 700 >> 4;
        report[15] = (700 & 0xF) << 4;
        pad.send(report);

        // One report fires onKey3d first and then onKeyCode.
        assertEquals(List.of("key3d", "keys"), heard);
        // The six values passed to keyReport come back in order, and the last two entries are 0.
        assertArrayEquals(new int[] {515, 1023, 0, 600, 255, 17, 0, 0}, key3d);
        int[] expected = new int[32];
        expected[29] = 1; // 0x04 of byte 9
        expected[1] = 1;  // 0x02 of byte 9
        expected[16] = 1; // 0x10 of byte 10
        expected[11] = 1; // 5 in byte 11
        expected[28] = 1; // 0x80 of byte 12
        assertArrayEquals(expected, keyCodes);
        // The newest broadcast is the one that carries this report's touch point and the pad's
        // address.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertArrayEquals(new int[] {300, 700}, broadcast.getIntArrayExtra(ExtraKeys.keyTouchExtra));
        assertEquals(pad.device.getAddress(), broadcast.getStringExtra(ExtraKeys.keyMacExtra));
    }

    @Test
    public void stateAndCalibrationReportsGiveVersionAndResult() {
        listenToTheConnectedPad();
        // The asserted version text "  1.25" has two leading spaces.
        pad.send(Pad.stateReport(1, 25));
        // 'S' reports give the result from their last byte (1 gives true, 0 gives false); the 'E'
        // report adds nothing to the log.
        pad.send(0xA9, 0x9A, 0x97, 13, 'S', 0, 0, 1);
        pad.send(0xA9, 0x9A, 0x97, 13, 'S', 0, 0, 0);
        pad.send(0xA9, 0x9A, 0x97, 13, 'E', 0, 0, 1);
        assertEquals(List.of("version=  1.25", "calibrated true", "calibrated false"), heard);
    }

    @Test
    public void repeatedAndShortReportsGiveNothing() {
        listenToTheConnectedPad();
        int[] keys = Pad.keyReport(512, 512, 512, 512, 0, 0, 0x01);
        pad.send(keys);
        // Only what follows the first, heard report is checked.
        heard.clear();
        // An identical report sent again is ignored; the next three are a 15-byte 0xA1 report, a
        // 0xC9 header and a calibration report missing its last byte.
        pad.send(keys);
        pad.send(0xA1, 0, 0, 0, 0, 0, 0, 0, 0, 0x01, 0, 0, 0, 0, 0);
        pad.send(0xC9, 1, 2, 3);
        pad.send(0xA9, 0x9A, 0x97, 13, 'S', 0, 0);
        assertEquals(List.of(), heard);
    }

    @Test
    public void commandsAreTwentyBytesWithTheirChecksum() {
        listenToTheConnectedPad();
        OTAUtils.getInstance().sendModeCommand();
        // The byte after the command bytes is their sum: 0x44+0x02+0x45+0x00=0x8B, and for the
        // request 0x98+0+0+0=0x98.
        assertArrayEquals(packet(0xA9, 0x9A, 0x44, 0x02, 0x45, 0x00, 0x8B), pad.written());
        OTAUtils.getInstance().sendRequestCommand();
        assertArrayEquals(packet(0xA9, 0x9A, 0x98, 0, 0, 0, 0x98), pad.written());

        // After a disconnect a command is dropped.
        OTAUtils.getInstance().disconnectBle();
        OTAUtils.getInstance().sendModeCommand();
        // The pad's last write is still the request packet, which shows the mode command never
        // reached it.
        assertArrayEquals(packet(0xA9, 0x9A, 0x98, 0, 0, 0, 0x98), pad.written());
    }

    /**
     * Zero-padded to 20 bytes; the (byte) cast lets values such as 0xA9 be written.
     */
    static byte[] packet(int... head) {
        byte[] bytes = new byte[20];
        for (int i = 0; i < head.length; i++) {
            bytes[i] = (byte) head[i];
        }
        return bytes;
    }

    @Test
    public void theServiceConnectsAndDisconnectsOnCommand() {
        Intent connect = new Intent(app, BluetoothBLeService.class).putExtra("blue_address", pad.device.getAddress());
        ServiceController<BluetoothBLeService> service = Robolectric.buildService(BluetoothBLeService.class, connect)
                .create().startCommand(0, 1);
        pad.acceptConnection();
        assertEquals(BluetoothProfile.STATE_CONNECTED, service.get().connectionState);

        // A second connect command closes the first connection before it opens a new one.
        BluetoothGatt first = pad.gatt;
        service.startCommand(0, 2);
        assertTrue(shadowOf(first).isClosed());
        pad.acceptConnection();

        // withIntent swaps in the disconnect intent for this third start command.
        service.withIntent(new Intent(app, BluetoothBLeService.class).putExtra("disconnect", "disconnect")).startCommand(0, 3);
        assertFalse(shadowOf(pad.gatt).isConnected());
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, service.get().connectionState);
    }

    @Test
    public void queryConnectedDevicesAnswersNullOrTheConnectedList() {
        List<List<BluetoothDevice>> answers = new ArrayList<>();
        OTAUtils.getInstance().queryConnectedDevices(app, answers::add);
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, pad.device);
        OTAUtils.getInstance().queryConnectedDevices(app, answers::add);
        // Before any device is registered, the answer is null rather than an empty list.
        assertNull(answers.get(0));
        assertEquals(List.of(pad.device), answers.get(1));
    }

    @Test
    public void aFoundDeviceComesBackWholeFromAParcel() {
        Parcel parcel = Parcel.obtain();
        new FoundDevice(pad.device, -42).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        FoundDevice back = FoundDevice.CREATOR.createFromParcel(parcel);
        assertEquals("Gamesir-T1d-8A3C", back.getName());
        assertEquals("00:11:22:33:44:55", back.getAddress());
        assertEquals(pad.device, back.getDevice());
        // The RSSI of -42 does not come back from the parcel; it reads 0, while the device, name
        // and address do come back.
        assertEquals(0, back.getRssi());
    }
}
