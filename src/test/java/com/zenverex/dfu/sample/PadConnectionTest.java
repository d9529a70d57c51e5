package com.zenverex.dfu.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;

import com.zenverex.dfu.FirmwareServerProcess;
import com.zenverex.dfu.Pad;
import com.zenverex.dfu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Finding, connecting and reading the pad on the app's screen. */
@RunWith(RobolectricTestRunner.class)
public class PadConnectionTest {
    ActivityController<OTAActivity> controller;
    OTAActivity activity;
    BluetoothAdapter adapter;

    @Before
    public void openApp() throws Exception {
        // Points the version check that connecting sets off at a live server.
        FirmwareServerProcess.start();
        adapter = Pad.freshApp();
        controller = Robolectric.buildActivity(OTAActivity.class).setup();
        activity = controller.get();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void searchConnectsThePadOfTheFamily() {
        Pad pad = new Pad("00:11:22:33:44:55", "Gamesir-T1d-8A3C");
        Pad otherPad = new Pad("00:11:22:33:44:66", "Gamesir-G3s");
        // A pad with no name at all, for the scan to pass over.
        Pad unnamed = new Pad("00:11:22:33:44:77", null);
        activity.findViewById(R.id.tv_search_gamesir).performClick();
        assertEquals(activity.getString(R.string.is_searching), text(R.id.tv_search_gamesir));

        // These two are advertised first, and the nameless one at the strongest signal of -40, yet
        // neither may be connected.
        otherPad.advertise(-70);
        unnamed.advertise(-40);
        pad.advertise(-50);
        pad.acceptConnection();

        assertEquals(OTAActivity.STATE_CONNECTED, activity.state);
        assertEquals("Gamesir-T1d-8A3C", text(R.id.tv_connected_gamesir_name));
        // gatt is set only by the connection interceptor, so null means no connection was
        // attempted.
        assertNull(otherPad.gatt);
        assertNull(unnamed.gatt);
    }

    @Test
    public void searchWithBluetoothOffAsksToTurnItOn() {
        // Turned off after the activity was built, so only the search click sees it.
        shadowOf(adapter).setEnabled(false);
        activity.findViewById(R.id.tv_search_gamesir).performClick();
        // With Bluetooth off, the click starts the system enable request for a result instead of
        // scanning.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // An OK result makes the activity confirm with a toast.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("打开蓝牙成功", ShadowToast.getTextOfLatestToast());
    }

    /** Another pad of the family is found, none is connected: the scan ends on the idle screen and its list. */
    ListView scanEndsWithAList(Pad otherPad) {
        activity.findViewById(R.id.tv_search_gamesir).performClick();
        otherPad.advertise(-70);
        // The scan ends on its own; the dialog appearing marks its end, and 15 s of real time is
        // the margin.
        Pad.waitFor("the end of the scan", 15000, () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(OTAActivity.STATE_IDLE, activity.state);
        assertTrue(activity.searchButton.isEnabled());
        assertEquals(activity.getString(R.string.search_gamesir), text(R.id.tv_search_gamesir));
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listview_device);
        // The single advertised pad is the list's only row.
        assertEquals(1, list.getAdapter().getCount());
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        // A row reads the name, a comma and space, then the RSSI.
        assertEquals("Gamesir-G3s, -70", row.getText().toString());
        return list;
    }

    @Test
    public void pickingAPadFromTheScanListConnectsIt() {
        Pad otherPad = new Pad("00:11:22:33:44:66", "Gamesir-G3s");
        ListView list = scanEndsWithAList(otherPad);

        // Picking row 0 closes the dialog and has the app connect to that pad.
        list.performItemClick(null, 0, 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        otherPad.acceptConnection();
        assertEquals(OTAActivity.STATE_CONNECTED, activity.state);
        assertEquals("Gamesir-G3s", text(R.id.tv_connected_gamesir_name));
    }

    @Test
    public void cancelClosesTheScanList() {
        Pad otherPad = new Pad("00:11:22:33:44:66", "Gamesir-G3s");
        // The user left the screen and came back before searching.
        controller.pause().resume();
        scanEndsWithAList(otherPad);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_dialog_scan_cancle).performClick();
        // Every dialog shown is checked, not only the latest, so none stays open after cancel.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing());
        }
        // Cancelling must not connect to the listed pad.
        assertNull(otherPad.gatt);
    }

    @Test
    public void disconnectDropsTheLinkAndShowsTheIdleScreen() {
        Pad pad = new Pad("00:11:22:33:44:55", "Gamesir-T1d-8A3C");
        pad.connectFrom(activity);
        activity.findViewById(R.id.tv_gamesir_disconnect).performClick();
        // Lets the disconnect run before the link is checked.
        Pad.idle();
        assertFalse(shadowOf(pad.gatt).isConnected());
        assertEquals(OTAActivity.STATE_IDLE, activity.state);
        assertEquals(View.VISIBLE, activity.searchButton.getVisibility());
        // The update button is hidden again on the idle screen.
        assertEquals(View.GONE, activity.upDfuView.getVisibility());
    }

    @Test
    public void keyTestShowsThePressedKeysAndTriggers() {
        Pad pad = new Pad("00:11:22:33:44:55", "Gamesir-T1d-8A3C");
        pad.connectFrom(activity);
        activity.findViewById(R.id.tv_gamesir_test).performClick();
        assertTrue(activity.testDialog.isShowing());
        // Runs the main looper 100 ms forward so the dialog's posted and delayed work runs before
        // the report arrives.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));

        // The left stick pushed down-left; A, X, L1 and menu in byte 9; L2 and C2 in byte 10;
        // the d-pad left in byte 11.
        pad.send(Pad.keyReport(0, 1023, 512, 512, 200, 30, 0x01 | 0x08 | 0x40 | 0x04, 0x01 | 0x08, 7));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        View thumb = activity.testDialog.findViewById(R.id.left_3d_test);
        View frame = (View) thumb.getParent();
        // lx 0 puts the thumb's centre on the frame's left edge and ly 1023 on its bottom edge.
        assertEquals(0, (thumb.getLeft() + thumb.getRight()) / 2);
        assertEquals(frame.getHeight(), (thumb.getTop() + thumb.getBottom()) / 2);
        TextView[] pressed = {activity.aText, activity.xText, activity.l1Text, activity.menuText,
                activity.l2TestText, activity.c2Text, activity.leftText};
        TextView[] released = {activity.bText, activity.yText, activity.r1Text, activity.r2TestText,
                activity.c1Text, activity.upText, activity.downText, activity.rightText};
        for (TextView key : pressed) {
            assertTrue(key.getText() + " pressed", key.isSelected());
        }
        for (TextView key : released) {
            assertFalse(key.getText() + " released", key.isSelected());
        }
        // The raw trigger bytes show unchanged as bar progress.
        assertEquals(200, ((ProgressBar) activity.testDialog.findViewById(R.id.pgbL2thumb_test)).getProgress());
        assertEquals(30, ((ProgressBar) activity.testDialog.findViewById(R.id.pgbR2thumb_test)).getProgress());

        // The close control dismisses the key test dialog.
        activity.testDialog.findViewById(R.id.tv_close).performClick();
        assertFalse(activity.testDialog.isShowing());
    }
}
