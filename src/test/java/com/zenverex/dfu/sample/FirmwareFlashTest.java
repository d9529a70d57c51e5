/*
 * Covers the flash that follows the download. Setup writes the firmware zip into gamesirUpFile
 * itself, then connects a Pad that reports version 1.25, so the update is offered. startFlashing
 * presses update and checks the mode command written to the pad. It then drops the pad's link,
 * advertises a second Pad under the DFU name and address, and finds the DfuService intent carrying
 * that address and the zip's path. Progress, completion, error and abort arrive as DfuBaseService
 * local broadcasts, after which the app is expected to reconnect to the first pad.
 */
package com.zenverex.dfu.sample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverex.dfu.FirmwareServerProcess;
import com.zenverex.dfu.Pad;
import com.zenverex.dfu.R;
import com.zenverex.dfu.sdk.DfuService;
import com.zenverex.dfu.sdk.OTAUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import no.nordicsemi.android.dfu.DfuBaseService;

/** Flashing a downloaded firmware zip through Nordic's DFU library. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareFlashTest {
    static final byte[] FIRMWARE = "firmware 1.26 for the pad".getBytes();
    /**
     * The exact bytes the app writes to send the pad into DFU mode.
     */
    static final byte[] MODE = {(byte) 0xA9, (byte) 0x9A, 0x44, 0x02, 0x45, 0, (byte) 0x8B, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * In DFU mode the pad shows up as a separate Bluetooth device with its own address.
     */
    static final String DFU_ADDRESS = "00:11:22:33:44:56";

    OTAActivity activity;
    Pad pad;
    File zip;

    @Before
    public void connectAPadThatCanUpdate() throws Exception {
        // The server also holds the zip, since the version check started on connect must offer
        // 1.26.
        FirmwareServerProcess.start().addFirmware("pad-fw-1.26.zip", FIRMWARE);
        Pad.freshApp();
        activity = Robolectric.buildActivity(OTAActivity.class).setup().get();
        zip = new File(activity.getFilesDir(), "gamesirUpFile/pad-fw-1.26.zip");
        // Files.write does not create missing folders.
        zip.getParentFile().mkdirs();
        // With the zip already on disk, the update click goes straight to flashing with no
        // download.
        Files.write(zip.toPath(), FIRMWARE);
        pad = new Pad("00:11:22:33:44:55", "Gamesir-T1d-8A3C");
        pad.connectFrom(activity);
        padReportsAnOlderVersion();
    }

    void padReportsAnOlderVersion() {
        pad.send(Pad.stateReport(1, 25));
        String canUpdate = activity.getString(R.string.can_update) + "1.26";
        Pad.waitFor("the update offer", 10000, () -> activity.newVersionText.getText().toString().equals(canUpdate));
    }

    /** Update pressed: the pad is told to enter DFU mode, comes back as a DFU device and DfuService starts on it. */
    void startFlashing() {
        activity.upDfuView.performClick();
        // Checked without waiting, unlike the download test, because no download runs.
        assertEquals(OTAActivity.STATE_UPDATING, activity.state);
        assertEquals(activity.getString(R.string.dfu_is_uping) + "0%", activity.upDfuView.getText().toString());
        assertArrayEquals(MODE, pad.written());
        // The pad drops its link as it restarts into DFU mode; the state must stay at updating
        // rather than fall back to idle.
        shadowOf(pad.gatt).notifyDisconnection(pad.device.getAddress());
        Pad.idle();
        assertEquals(OTAActivity.STATE_UPDATING, activity.state);

        // The DFU-mode device appearing in the scan is what makes the app start DfuService.
        new Pad(DFU_ADDRESS, "Gamesir-T1d-DFU").advertise(-45);
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // Other services may have started first; they are skipped until DfuService's intent.
        while (started != null && !DfuService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(activity.getApplication()).getNextStartedService();
        }
        assertEquals(DFU_ADDRESS, started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(zip.getAbsolutePath(), started.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        // dfuStatus is 3 while the DFU service runs.
        assertEquals(3, activity.dfuStatus);
    }

    void dfuProgress(int progress) {
        // Sends what the DFU service would broadcast, without running it; EXTRA_DATA carries the
        // percentage.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, DFU_ADDRESS).putExtra(DfuBaseService.EXTRA_DATA, progress));
        Pad.idle();
    }

    void padIsReconnected() {
        BluetoothGatt before = pad.gatt;
        // A new gatt from the connection interceptor shows the app has asked to connect again.
        Pad.waitFor("the reconnect", 5000, () -> pad.gatt != before);
        pad.acceptConnection();
        assertEquals(OTAActivity.STATE_CONNECTED, activity.state);
    }

    @Test
    public void flashingShowsItsProgressThenSuccessAndReconnects() {
        startFlashing();
        dfuProgress(42);
        assertEquals(activity.getString(R.string.dfu_is_uping) + "42%", activity.upDfuView.getText().toString());
        // The button's progress field follows the broadcast percentage.
        assertEquals(42, activity.upDfuView.progress);

        // The completed code in place of a percentage gives the success text and dfuStatus 0.
        dfuProgress(DfuBaseService.PROGRESS_COMPLETED);
        assertEquals(activity.getString(R.string.updfu_succeed), activity.upDfuView.getText().toString());
        assertEquals(0, activity.dfuStatus);
        padIsReconnected();
    }

    @Test
    public void afterAnErrorOrAnAbortANewUpdateStarts() {
        startFlashing();
        // An error broadcast must also reset dfuStatus and lead to a reconnect.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(DfuBaseService.BROADCAST_ERROR)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, DFU_ADDRESS).putExtra(DfuBaseService.EXTRA_DATA, 133)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_COMMUNICATION_STATE));
        Pad.idle();
        assertEquals(0, activity.dfuStatus);
        padIsReconnected();

        // The pad reports its keys before its state again, so that report is no repeat.
        pad.send(Pad.keyReport(512, 512, 512, 512, 0, 0));
        // After an error the update must be offered and startable again.
        padReportsAnOlderVersion();
        startFlashing();
        // An abort is handled like the error: status reset and reconnect.
        dfuProgress(DfuBaseService.PROGRESS_ABORTED);
        assertEquals(0, activity.dfuStatus);
        padIsReconnected();
    }

    @Test
    public void abortDfuAbortsTheRunningDfu() {
        // A one-element array lets the anonymous receiver store what it gets.
        Intent[] asked = new Intent[1];
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                asked[0] = intent;
            }
        }, new IntentFilter(DfuBaseService.BROADCAST_ACTION));
        // With no DFU running, abortDfu broadcasts nothing.
        OTAUtils.getInstance().abortDfu();
        Pad.idle();
        assertNull(asked[0]);

        startFlashing();
        OTAUtils.getInstance().abortDfu();
        Pad.idle();
        // With DFU running, abortDfu broadcasts the library's abort action to its service.
        assertEquals(DfuBaseService.ACTION_ABORT, asked[0].getIntExtra(DfuBaseService.EXTRA_ACTION, 0));
    }
}
