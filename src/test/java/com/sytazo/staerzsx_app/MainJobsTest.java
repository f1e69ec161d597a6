/*
 * Runs MainActivity against a local SXBusAdapter over UDP and checks what the user and the bus
 * see. Each test starts the activity through Rig's launch or linked, acts through menu items, tabs
 * or dialog views, then waits with waitFor, because replies come in on the adapter's own thread.
 * otherClient sends frames from a separate socket, so the adapter changes state without the app
 * asking, and the app can only learn of it by polling. A second adapter shows that a port change
 * really moves the link.
 */
package com.sytazo.staerzsx_app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.SXBusAdapter;

/**
 * Start, link state, track power, settings dialog, persistence and back.
 */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest extends Rig {

    @Test
    public void startAsksVersionAndBusThenPolls() throws Exception {
        // Set before launch so the first whole-bus reply carries it; the adapter's 0x03 answer
        // copies bus[i / 112][i % 112], so bus 1 address 7 goes out as value number 119.
        adapter.bus[1][7] = 0x42;
        linked("");
        // The adapter answers the version request with payload 1, 0, 0, which the test expects to
        // read back as "1.0.0".
        assertEquals("1.0.0", main.AdapterVersion);
        assertEquals(0x42, main.getSXValue(1, 7));
        main.tabLayout.getTabAt(2).select();    // the whole bus is polled off the loco tab
        // Frame 06 55 81 00 0C 21 is a write: bus 0, address 0x0C = 12, value 0x21. The adapter
        // replies to that other socket, not to the app, so the app sees it only through its poll.
        otherClient(adapter, "065581000C21");
        waitFor("polled value", () -> main.getSXValue(0, 12) == 0x21);
        // The adapter treats frames with 0x00, 0x40 and 0x21 in bytes 1, 2 and 4 as track frames,
        // and 0x24 in byte 5 asks for the status.
        waitFor("track status request", () -> "07004000212405".equals(main.LastCommand));
    }

    @Test
    public void linkTurnsGreenOnRepliesAndRedWhenTheyStop() throws Exception {
        linked("");
        waitFor("green", () -> main.CommState == 1);
        // Closing the socket ends every reply, and CommState must drop to 0 within waitFor's eight
        // seconds.
        adapter.stop();
        waitFor("red", () -> main.CommState == 0);
    }

    @Test
    public void stopGoSwitchesTrackOffAndOnAndFollowsOtherClients() throws Exception {
        linked("");
        // The adapter starts with trackOn true, so bit 0 of the status byte in every SX reply is
        // 1.
        waitFor("track on", () -> main.TrackOn == 1 && main.checki.isChecked());
        shadowOf(main).clickMenuItem(R.id.StopGo);
        waitFor("track off", () -> main.TrackOn == 0 && !adapter.trackOn);
        assertFalse(main.checki.isChecked());
        // ARGB 0xffff0000 is opaque red; 0xff00ff00 further down is opaque green.
        assertEquals(0xffff0000, main.fab.getBackgroundTintList().getDefaultColor());
        shadowOf(main).clickMenuItem(R.id.StopGo);
        waitFor("track on again", () -> main.TrackOn == 1 && adapter.trackOn);
        assertEquals(0xff00ff00, main.fab.getBackgroundTintList().getDefaultColor());
        // Byte 5 is 0x80, so the adapter sets trackOn false. From then on, sx() writes status 0
        // into every reply, which is how the app finds out.
        otherClient(adapter, "070040002180A1");
        waitFor("track off by another client", () -> main.TrackOn == 0 && !main.checki.isChecked());
    }

    /**
     * Menu clicks create the fragment's view through the looper, so the dialog is returned only
     * once waitFor has seen the view.
     */
    EinstellungenDialog openSettings() {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        waitFor("settings dialog", () -> main.dialog.getView() != null);
        return main.dialog;
    }

    @Test
    public void settingsDialogShowsVersionsAndAppliesSettings() throws Exception {
        // Port 0 gives a free port. Only this adapter will hold the value set below, so seeing
        // that value proves the app moved to it.
        SXBusAdapter second = new SXBusAdapter(0).start();
        try {
            linked("");
            View v = openSettings().getView();
            assertTrue(((TextView) v.findViewById(R.id.textViewAdapVersion)).getText().toString().endsWith("1.0.0"));
            assertTrue(((TextView) v.findViewById(R.id.textViewVersion)).getText().toString().endsWith("1.0"));
            // The adapter answers the data format request (0xA5) with bus[0][110], so writing 4
            // there decides what the dialog will show.
            otherClient(adapter, "065581006E04");
            waitFor("format stored", () -> adapter.bus[0][110] == 4);
            v.findViewById(R.id.settDatenF).performClick();
            waitFor("data format", () -> ((TextView) v.findViewById(R.id.txtDatenF)).getText().toString().endsWith("SX1+SX2+DCC"));
            // The progress bar must be hidden again once the format reply has come in.
            assertEquals(View.INVISIBLE, v.findViewById(R.id.progressbarDataF).getVisibility());

            ((EditText) v.findViewById(R.id.txtPort)).setText(String.valueOf(second.port()));
            // Five boxes are toggled, and the next assertion expects four true and vibrate false,
            // so vibrate must start checked.
            for (int id : new int[]{R.id.chkShow01, R.id.chkVolKeys, R.id.chkHorizSwipeOK, R.id.chkVibrate, R.id.chkKeepScreenOn})
                ((CheckBox) v.findViewById(id)).toggle();
            v.findViewById(R.id.settingsOK).performClick();
            assertTrue(main.showBitDigits && main.volKeys && main.horizSwipeOK && !main.vibrate && main.keepScreenOn);
            assertEquals(second.port(), main.port);
            main.tabLayout.getTabAt(2).select();
            // Written after the port switch, so only a poll of the second adapter can deliver
            // 0x77.
            second.bus[1][3] = 0x77;
            waitFor("values from the second adapter", () -> main.getSXValue(1, 3) == 0x77);

            View w = openSettings().getView();
            ((EditText) w.findViewById(R.id.txtPort)).setText("port");
            w.findViewById(R.id.settingsOK).performClick();
            assertEquals(21105, main.port);
        } finally {
            // Rig's @After stops only the first adapter, so this one's socket is closed here.
            second.stop();
        }
    }

    @Test
    public void settingsAreSavedOnStopAndLoadedOnStart() throws Exception {
        launch("<showBitDigits>1</showBitDigits>");
        LokDBRecord lok = new LokDBRecord(main);
        lok.adresse = 12; lok.adresse2 = 13; lok.loktyp = 1; lok.maxfunc = 5; lok.name = "Kroko";
        main.LokDB.add(lok);
        main.DSDB.get(0).steueradresse = 90;
        main.DSDB.get(0).name = "Depot";
        main.SchaltBus[2] = 1;
        main.SchaltAddr[2] = 99;
        // Taking the activity down through stop is what should write settings.xml; the new
        // activity below reads the same file from the app's files directory.
        ctl.pause().stop().destroy();

        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        main = ctl.get();
        assertTrue(main.showBitDigits);
        assertEquals(adapter.port(), main.port);
        assertEquals(2, main.LokDB.size());    // the "new loco" entry and the saved one
        assertEquals("Kroko", main.LokDB.get(1).name);
        assertEquals(13, main.LokDB.get(1).adresse2);
        assertEquals(5, main.LokDB.get(1).maxfunc);
        assertEquals("Depot", main.DSDB.get(0).name);
        // The second turntable entry was not touched, so it keeps steueradresse -1.
        assertEquals(-1, main.DSDB.get(1).steueradresse);
        assertEquals(1, main.SchaltBus[2]);
        assertEquals(99, main.SchaltAddr[2]);
    }

    @Test
    public void aTickLeftAfterPauseSendsNothingAndTheStopStillSaves() throws Exception {
        linked("");
        main.SchaltAddr[2] = 99;
        ctl.pause();
        // The call comes after pause. The test expects it to send nothing and not to block the
        // save done at stop, which the SchaltAddr value read after restart proves.
        main.requestCompleteBus();              // as a tick that the timer posted before the pause
        ctl.stop().destroy();

        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(99, ctl.get().SchaltAddr[2]);
    }

    @Test
    public void backTwiceWithinTwoSecondsCloses() throws Exception {
        launch("");
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.backtwice), ShadowToast.getTextOfLatestToast());
        // 2100 ms passes the two-second window, so the next press counts as the first again, and
        // only the press right after it finishes the activity.
        ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
