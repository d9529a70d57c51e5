package com.zenverex.dfu.sample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenverex.dfu.FirmwareServerProcess;
import com.zenverex.dfu.Pad;
import com.zenverex.dfu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Calibration of sticks and triggers on the app's own timers, the pad answering its commands. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
    /**
     * The exact 20 bytes the app must write to begin calibration, compared whole against the pad's
     * latest write.
     */
    static final byte[] START = {(byte) 0xA9, (byte) 0x9A, (byte) 0x97, 'E', 0, 0, (byte) 0xDC, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * The exact bytes the app writes to ask the pad for its calibration result.
     */
    static final byte[] ASK_RESULT = {(byte) 0xA9, (byte) 0x9A, (byte) 0x97, 'S', 0, 0, (byte) 0xEA, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    OTAActivity activity;
    Pad pad;

    @Before
    public void connectThePad() throws Exception {
        // Also points dfu.version.url at a live server, for the version check that connecting sets
        // off.
        FirmwareServerProcess.start();
        // Must run before the activity is built, so it starts from fresh singletons and an enabled
        // adapter.
        Pad.freshApp();
        activity = Robolectric.buildActivity(OTAActivity.class).setup().get();
        pad = new Pad("00:11:22:33:44:55", "Gamesir-T1d-8A3C");
        pad.connectFrom(activity);
        activity.findViewById(R.id.tv_calibrate_rocker).performClick();
        // The click writes START at once, before any looper idling.
        assertArrayEquals(START, pad.written());
        assertEquals(OTAActivity.STATE_CALIBRATE_LEFT, activity.state);
    }

    String hint() {
        return ((TextView) activity.findViewById(R.id.tv_calibrate_hint)).getText().toString();
    }

    void waitForState(int state, long millis) {
        // Polls with real sleeps, because stage changes come from the activity's timers.
        Pad.waitFor("state " + state, millis, () -> activity.state == state);
    }

    void waitForTheResultQuestion() {
        // The test stops at the question being written, not at a state change.
        Pad.waitFor("the result question", 9000, () -> Arrays.equals(ASK_RESULT, pad.written()));
    }

    /** A stick pushed fully right puts the thumb's centre on its frame's right edge. */
    void assertThumbRight(int thumbId, int frameId) {
        View thumb = activity.findViewById(thumbId);
        View frame = activity.findViewById(frameId);
        assertTrue(frame.getWidth() > 0);
        // The thumb's centre equals the frame width, so a stick at 1023 sits on the right edge.
        assertEquals(frame.getWidth(), (thumb.getLeft() + thumb.getRight()) / 2);
    }

    int progress(int id) {
        return ((ProgressBar) activity.findViewById(id)).getProgress();
    }

    /** Left stick 7 s, right stick 7 s, L2 5 s, R2 5 s, the live readings shown in each stage. */
    void walkTheStages() {
        // 1023 is the top of the 10-bit range, full right; 512 leaves the other sticks centred.
        pad.send(Pad.keyReport(1023, 512, 512, 512, 0, 0));
        assertThumbRight(R.id.left_3d, R.id.left_3d_parent);
        // The 9000 ms and 7000 ms limits leave margin over the 7 s and 5 s stage lengths.
        waitForState(OTAActivity.STATE_CALIBRATE_RIGHT, 9000);
        assertEquals(activity.getString(R.string.calibrate_right_hint), hint());
        pad.send(Pad.keyReport(512, 512, 1023, 512, 0, 0));
        assertThumbRight(R.id.right_3d, R.id.right_3d_parent);
        waitForState(OTAActivity.STATE_CALIBRATE_L2, 9000);
        assertEquals(activity.getString(R.string.calibrate_l2_hint), hint());
        pad.send(Pad.keyReport(512, 512, 512, 512, 200, 0));
        // The raw trigger byte shows unchanged as the bar's progress.
        assertEquals(200, progress(R.id.pgbL2thumb));
        waitForState(OTAActivity.STATE_CALIBRATE_R2, 7000);
        assertEquals(activity.getString(R.string.calibrate_r2R_hint), hint());
        pad.send(Pad.keyReport(512, 512, 512, 512, 0, 150));
        assertEquals(150, progress(R.id.pgbR2thumb));
        waitForTheResultQuestion();
    }

    @Test
    public void aPadThatCalibratedShowsTheDoneScreen() {
        walkTheStages();
        // A reply ending in 1 counts as calibrated; the next test sends 0 there, which counts as a
        // failure.
        pad.send(0xA9, 0x9A, 0x97, 13, 'S', 0, 0, 1);
        assertEquals(OTAActivity.STATE_CALIBRATE_DONE, activity.state);
        assertEquals(activity.getString(R.string.calibrate_complete_hint), hint());
        // Reaching done clears the timer, so no stage runs on.
        assertNull(activity.timer);
    }

    @Test
    public void failuresRetryAndTheThirdShowsTheFailedScreen() {
        walkTheStages();
        for (int retry = 1; retry <= 2; retry++) {
            // Each of the first two failures restarts calibration: START is written again and the
            // state stays at R2.
            pad.send(0xA9, 0x9A, 0x97, 13, 'S', 0, 0, 0);
            assertArrayEquals(START, pad.written());
            assertEquals(OTAActivity.STATE_CALIBRATE_R2, activity.state);
            // The pad goes on reporting its keys, so its next answer is no repeat.
            pad.send(Pad.keyReport(512, 512, 512, 512, 0, retry));
            waitForTheResultQuestion();
        }
        // The third failure gives up and shows the failed screen.
        pad.send(0xA9, 0x9A, 0x97, 13, 'S', 0, 0, 0);
        assertEquals(OTAActivity.STATE_FAILED, activity.state);
        assertEquals(activity.getString(R.string.calibrate_failure_hint), hint());
        assertNull(activity.timer);
    }

    @Test
    public void backCancelsTheStagesAndKeepsTheLink() {
        // Back during a stage stops the timer and returns to the connected menu without touching
        // the link.
        activity.findViewById(R.id.tv_back_id).performClick();
        assertNull(activity.timer);
        assertEquals(OTAActivity.STATE_WAIT, activity.state);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_calibrate_rocker).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_gamesir_check).getVisibility());
        // Idles first, so a disconnect, had one been posted, would show in the check below.
        Pad.idle();
        assertTrue(shadowOf(pad.gatt).isConnected());
    }

    @Test
    public void disconnectCancelsTheStagesAndDropsTheLink() {
        // Disconnect during a stage also stops the timer, and then drops the link.
        activity.findViewById(R.id.tv_gamesir_disconnect).performClick();
        assertNull(activity.timer);
        Pad.idle();
        assertFalse(shadowOf(pad.gatt).isConnected());
        assertEquals(OTAActivity.STATE_IDLE, activity.state);
        assertEquals(View.VISIBLE, activity.searchButton.getVisibility());
    }
}
