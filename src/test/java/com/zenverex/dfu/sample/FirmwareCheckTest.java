package com.zenverex.dfu.sample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.zenverex.dfu.FirmwareServerProcess;
import com.zenverex.dfu.Pad;
import com.zenverex.dfu.R;
import com.zenverex.dfu.entity.GameSirVersionsState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

/** The version check and the firmware download, against the firmware server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareCheckTest {
    /**
     * Arbitrary zip contents; the tests only compare bytes.
     */
    static final byte[] FIRMWARE = "firmware 1.26 for the pad".getBytes();

    FirmwareServerProcess server;
    OTAActivity activity;
    Pad pad;

    @Before
    public void openApp() throws Exception {
        server = FirmwareServerProcess.start();
        Pad.freshApp();
        activity = Robolectric.buildActivity(OTAActivity.class).setup().get();
        pad = new Pad("00:11:22:33:44:55", "Gamesir-T1d-8A3C");
    }

    String versionText() {
        return activity.newVersionText.getText().toString();
    }

    void waitForVersionText(String text) {
        // Ten seconds covers the round trip through OkHttp's thread.
        Pad.waitFor("\"" + text + "\"", 10000, () -> versionText().equals(text));
    }

    @Test
    public void newerFirmwareThenAnOlderPadCanUpdate() throws Exception {
        // The one zip in the folder is what the server offers as newest.
        server.addFirmware("pad-fw-1.26.zip", FIRMWARE);
        pad.connectFrom(activity);
        waitForVersionText(activity.getString(R.string.new_dfu) + "1.26");
        // The update button stays off until the pad has reported its own version.
        assertFalse(activity.upDfuView.isEnabled());

        // stateReport(1, 25) puts 25 in byte 11 and 1 in byte 12, version 1.25, older than 1.26.
        pad.send(Pad.stateReport(1, 25));
        assertEquals(activity.getString(R.string.can_update) + "1.26", versionText());
        assertTrue(activity.upDfuView.isEnabled());
    }

    @Test
    public void aPadWithTheServersVersionIsLatest() throws Exception {
        server.addFirmware("pad-fw-1.26.zip", FIRMWARE);
        pad.connectFrom(activity);
        waitForVersionText(activity.getString(R.string.new_dfu) + "1.26");

        // An equal version gives the latest notice and keeps the button off.
        pad.send(Pad.stateReport(1, 26));
        assertEquals(activity.getString(R.string.Is_the_latest_version), versionText());
        assertFalse(activity.upDfuView.isEnabled());
    }

    @Test
    public void aServerWithoutFirmwareMeansLatest() {
        pad.connectFrom(activity);
        // An empty folder reads as no newer firmware, not as a failed check.
        waitForVersionText(activity.getString(R.string.Is_the_latest_version));
        assertFalse(activity.upDfuView.isEnabled());

        // Posts a what-1 message carrying an empty parsed answer straight to the activity's
        // handler, bypassing HTTP; the notice and disabled button must stay as they were.
        activity.handler.obtainMessage(1, new Gson().fromJson("{\"data\":[]}", GameSirVersionsState.class)).sendToTarget();
        // Delivers the posted message.
        Pad.idle();
        assertEquals(activity.getString(R.string.Is_the_latest_version), versionText());
        assertFalse(activity.upDfuView.isEnabled());
    }

    @Test
    public void anErrorAnswerSaysTheCheckFailed() {
        // Asks for a missing file, so the server answers with an error status instead of a version
        // list.
        System.setProperty("dfu.version.url", "http://127.0.0.1:" + server.port + "/firmware/none.zip");
        pad.connectFrom(activity);
        waitForVersionText(activity.getString(R.string.get_version_fail));
    }

    @Test
    public void anUnreachableServerSaysTheCheckFailed() throws Exception {
        // The port is bound and then closed, so connecting to it is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("dfu.version.url", "http://127.0.0.1:" + closed.getLocalPort() + "/version");
        }
        pad.connectFrom(activity);
        waitForVersionText(activity.getString(R.string.get_version_fail));
    }

    void connectAPadThatCanUpdate() throws Exception {
        server.addFirmware("pad-fw-1.26.zip", FIRMWARE);
        pad.connectFrom(activity);
        // The state report is sent right after connecting, possibly before the version answer;
        // either order must end on the offer.
        pad.send(Pad.stateReport(1, 25));
        waitForVersionText(activity.getString(R.string.can_update) + "1.26");
    }

    @Test
    public void updateDownloadsTheFirmwareAndStartsUpdating() throws Exception {
        connectAPadThatCanUpdate();

        activity.upDfuView.performClick();
        // The download runs off the main thread, so the state is polled.
        Pad.waitFor("the updating screen", 10000, () -> activity.state == OTAActivity.STATE_UPDATING);
        // The zip is saved under its server file name in gamesirUpFile, in the app's files folder.
        File zip = new File(activity.getFilesDir(), "gamesirUpFile/pad-fw-1.26.zip");
        assertArrayEquals(FIRMWARE, Files.readAllBytes(zip.toPath()));
        // Progress text starts at 0%.
        assertEquals(activity.getString(R.string.dfu_is_uping) + "0%", activity.upDfuView.getText().toString());
    }

    @Test
    public void aFailedDownloadSaysSoAndLetsTheUserTryAgain() throws Exception {
        connectAPadThatCanUpdate();
        String failure = activity.getString(R.string.download_failure_prompt);
        // The server no longer has the file: it answers not found.
        new File(server.folder, "pad-fw-1.26.zip").delete();
        activity.upDfuView.performClick();
        Pad.waitFor("the failure toast", 10000, () -> failure.equals(ShadowToast.getTextOfLatestToast()));
        // A failed download returns dfuStatus to 0 and leaves no partial file.
        assertEquals(0, activity.dfuStatus);
        assertFalse(new File(activity.getFilesDir(), "gamesirUpFile/pad-fw-1.26.zip").exists());

        // With the server gone, the second attempt fails on connecting rather than on a not-found
        // answer.
        server.stop();
        int shown = ShadowToast.shownToastCount();
        activity.upDfuView.performClick();
        // dfuStatus becomes 1 at once on the click, before the download's thread reports back.
        assertEquals(1, activity.dfuStatus);
        // Counts toasts rather than reading text, since the new toast may carry the same words as
        // the last one.
        Pad.waitFor("the second failure toast", 10000, () -> ShadowToast.shownToastCount() > shown);
        assertEquals(0, activity.dfuStatus);
    }
}
