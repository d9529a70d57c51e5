package com.zenverex.dfu.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenverex.dfu.FirmwareServerProcess;
import com.zenverex.dfu.Pad;
import com.zenverex.dfu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PadConnectionTest {
    OTAActivity activity;

    @Before
    public void openApp() throws Exception {
        FirmwareServerProcess.start();
        Pad.freshApp();
        activity = Robolectric.buildActivity(OTAActivity.class).setup().get();
    }

    @Test
    public void searchConnectsThePadOfTheFamily() {
        Pad pad = new Pad("00:11:22:33:44:55", "Gamesir-T1d-8A3C");
        Pad otherPad = new Pad("00:11:22:33:44:66", "Gamesir-G3s");
        Pad unnamed = new Pad("00:11:22:33:44:77", null);
        activity.findViewById(R.id.tv_search_gamesir).performClick();
        assertEquals(activity.getString(R.string.is_searching), activity.searchButton.getText().toString());

        otherPad.advertise(-70);
        unnamed.advertise(-40);
        pad.advertise(-50);
        pad.acceptConnection();

        assertEquals(OTAActivity.STATE_CONNECTED, activity.state);
        assertEquals("Gamesir-T1d-8A3C", ((android.widget.TextView) activity.findViewById(R.id.tv_connected_gamesir_name)).getText().toString());
        assertNull(otherPad.gatt);
        assertNull(unnamed.gatt);
    }
}
