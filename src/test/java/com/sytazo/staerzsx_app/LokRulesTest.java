/*
 * Checks loco-tab rules without a live link. quiet() launches the activity, stops the adapter and
 * the timer, clears main.qe and sets LastSendTime, so frames the app queues stay there to be read.
 * Tests then call tab methods and checkSXValueChange directly. They compare row and button
 * visibility, the queued hex frames, the status requests and the shown speed, direction and
 * functions.
 */
package com.sytazo.staerzsx_app;

import static org.junit.Assert.*;

import android.provider.Settings;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules of the loco jobs: function layout, the frames LocoCommand and LocoCommand2 build,
 * extLokEvent's matching, newSXValue, the dialog's address limits.
 */
@RunWith(RobolectricTestRunner.class)
public class LokRulesTest extends Rig {

    LokControlTab tab;

    void quiet() throws Exception {
        launch("");
        adapter.stop();
        main.stoptimertask();
        main.qe.clear();
        main.LastSendTime = 1;      // nothing leaves the queue
        tab = main.lokControlTab;
    }

    void assertRows(int... visibility) {
        // Compares the eight function rows TabR[0..7] with the given visibilities.
        for (int i = 0; i < 8; i++) assertEquals("row " + i, visibility[i], tab.TabR[i].getVisibility());
    }

    /**
     * A GONE row takes no space, while INVISIBLE buttons keep their slot in a shown row.
     */
    static final int V = View.VISIBLE, G = View.GONE, I = View.INVISIBLE;

    @Test
    public void portraitLaysOutThreeColumnsUpTo18FunctionsThenFour() throws Exception {
        quiet();
        // Type 1 with 9 functions in portrait fills five rows of three. LokF[4] is gone, LokF[11]
        // holds F9 and LokF[13] fills out its row unseen.
        tab.onLokSelectedSubmit(5, 1, 111, 9, 6);
        assertRows(V, V, V, V, V, G, G, G);
        assertEquals(G, tab.LokF[4].getVisibility());
        assertEquals(2, tab.LokF[2].getFuncIndex());
        assertTrue(tab.LokF[2].secondOne);          // F2 of type 1 lies on the FX address
        assertEquals(9, tab.LokF[11].getFuncIndex());
        assertEquals(I, tab.LokF[13].getVisibility());
        // 28 functions switch to four columns and seven rows, and F2 moves off the second address.
        tab.onLokSelectedSubmit(300, 2, 9999, 28, 0);
        assertRows(V, V, V, V, V, V, V, G);
        assertEquals(V, tab.LokF[28].getVisibility());
        assertEquals(I, tab.LokF[29].getVisibility());
        assertFalse(tab.LokF[2].secondOne);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeLaysOutEightFunctionsARow() throws Exception {
        quiet();
        tab.onLokSelectedSubmit(300, 5, 9999, 20, 0);
        // Twenty functions at eight a row need three rows, and the second row starts with LokF[9].
        assertRows(V, V, V, G, G, G, G, G);
        assertEquals(8, ((ViewGroup) tab.TabR[0]).getChildCount());
        assertEquals(tab.LokF[9], ((ViewGroup) tab.TabR[1]).getChildAt(0));
        assertEquals(V, tab.LokF[20].getVisibility());
        assertEquals(I, tab.LokF[21].getVisibility());
    }

    @Test
    public void statusRequestsFollowTheDecoderType() throws Exception {
        quiet();
        tab.onLokSelectedSubmit(1270, 2, 9999, 8, 0);
        assertEquals("0B5514041918" + "0000000000", main.getLokStatRequest());
        // A non-SX type needs no second status request, so it is empty.
        assertEquals("", main.getLokStatRequest2());
        // The expected command bytes for types 3 to 8, indexed by typ - 3.
        String[] cmd = {"0104B1", "0104B0", "0504B0", "0304B1", "0304B0", "0704B0"};
        for (int typ = 3; typ <= 8; typ++) {
            tab.onLokSelectedSubmit(300, typ, 9999, 8, 0);
            assertEquals("type " + typ, "0B5514" + cmd[typ - 3] + "0000000000", main.getLokStatRequest());
        }
        // Bus values cached before selection are shown at once: 0x21 on address 20 is speed 1 in
        // reverse, and 0x03 on address 21 is F2 and F3.
        main.checkSXValueChange(0, 20, 0x21);
        main.checkSXValueChange(0, 21, 0x03);
        tab.onLokSelectedSubmit(20, 1, 111, 9, 21);
        assertTrue(main.getLokStatRequest().startsWith("0655010014"));
        assertTrue(main.getLokStatRequest2().startsWith("0655010015"));
        // the request shows the cached values at once
        assertEquals(1, tab.LokSpeed.getProgress());
        assertEquals("r", tab.Richtung.Direction);
        assertTrue(tab.LokF[2].onOff && tab.LokF[3].onOff && !tab.LokF[5].onOff);
    }

    @Test
    public void locoFramesCarrySpeedDirectionAndFunctionBytes() throws Exception {
        quiet();
        tab.onLokSelectedSubmit(300, 3, 9999, 28, 0);      // 14 steps, lc 1
        tab.Richtung.SetRichtung("r");
        tab.LokSpeed.setProgress(14);
        for (int f : new int[]{1, 9, 17, 25}) tab.LokF[f].SetFunktion(true);   // four columns: LokF[f] holds f
        main.qe.clear();
        LokJobsTest.touch(tab.LokF[0]);
        // 0x8F is raw step 15, which is slider 14 plus one, with 0x80 for reverse. Each function
        // byte carries one of F1, F9, F17 and F25 in bit 0.
        assertEquals("0B5594" + "0104B3" + "8F" + "01010101", main.qe.poll());

        tab.onLokSelectedSubmit(20, 1, 111, 9, 21);
        tab.Richtung.SetRichtung("f");
        tab.LokSpeed.setProgress(31);
        main.qe.clear();
        LokJobsTest.touch(tab.LokF[3]);                    // three columns: LokF3 holds F3
        // Address 20 (0x14) gets 0x1F, speed 31 forward. Address 21 (0x15) gets 0x02, F3 in bit 1.
        assertEquals("065581001" + "4" + "1F", main.qe.poll());
        assertEquals("065581001" + "5" + "02", main.qe.poll());

        tab.onLokSelectedSubmit(111, 1, 111, 9, 111);      // a second address of 111 sends nothing
        main.qe.clear();
        LokJobsTest.touch(tab.LokF[2]);
        // With the second address equal to the max, only the first frame is queued.
        assertEquals(1, main.qe.size());
    }

    @Test
    public void statusRepliesMatchCommandLcBitAndAddress() throws Exception {
        quiet();
        tab.onLokSelectedSubmit(300, 3, 9999, 28, 0);
        tab.extLokEvent(3, 4, 0xB1, 5, 0, 0, 0, 0);        // other command
        tab.extLokEvent(1, 4, 0xB0, 5, 0, 0, 0, 0);        // other lc bit
        // A reply must match the command, the lc bit and the address. These three each differ in
        // one of them, so they change nothing.
        tab.extLokEvent(1, 5, 0xB1, 5, 0, 0, 0, 0);        // other address
        assertEquals(0, tab.LokSpeed.getProgress());
        assertTrue(tab.waitForStatus);
        // The matching reply clears waitForStatus and sets speed, direction and functions.
        tab.extLokEvent(1, 4, 0xB3, 0x85, 0x80, 0, 0, 0);
        assertFalse(tab.waitForStatus);
        assertEquals(4, tab.LokSpeed.getProgress());        // raw step 5 is slider 4
        assertEquals("r", tab.Richtung.Direction);
        assertTrue(tab.LokF[0].onOff);
        assertTrue(tab.LokF[8].onOff);

        tab.onLokSelectedSubmit(1270, 2, 9999, 8, 0);
        tab.extLokEvent(4, 0x19, 0x18, 7, 0, 0, 0, 0);
        assertEquals(7, tab.LokSpeed.getProgress());        // no step shift for type 2

        tab.onLokSelectedSubmit(5, 0, 111, 1, 6);
        // An SX loco ignores loco frames, other buses and its second address for speed.
        tab.extLokEvent(4, 0x19, 0x18, 9, 0, 0, 0, 0);      // SX locos take no loco frames
        main.checkSXValueChange(1, 5, 0x1F);                // bus 1 is not the loco's
        main.checkSXValueChange(0, 6, 0x1F);
        assertNotEquals(0x1F, tab.LokSpeed.getProgress());
        // 0xCA is 0x80 F1 + 0x40 F0 + speed 10, and bit 0x20 clear means forward.
        main.checkSXValueChange(0, 5, 0xCA);
        assertEquals(10, tab.LokSpeed.getProgress());
        assertEquals("f", tab.Richtung.Direction);
        assertTrue(tab.LokF[0].onOff && tab.LokF[1].onOff);
    }

    @Test
    public void highContrastTextHidesTheDisplaysBackground() throws Exception {
        // Turns on the system flag that Utils.isHighContrast reads, before the activity starts.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "high_text_contrast_enabled", 1);
        quiet();
        assertEquals(View.GONE, tab.lokAddrSelectBack.getVisibility());
        assertEquals(View.GONE, tab.lokNameSelectBack.getVisibility());
    }

    @Test
    public void dialogAddressKeepsToTheTypesMaximum() throws Exception {
        quiet();
        LokSettingDialog d = LokJobsTest.openDialog(main);
        EditText adr = d.getView().findViewById(R.id.lokAddr);
        adr.setText("11");
        // Appending 2 would give 112, over the default type's maximum, so the edit is refused.
        adr.append("2");
        assertEquals("11", adr.getText().toString());
        assertEquals(11, d.CurAdresse);
        assertEquals(2, d.maxFuncSelect.getCount());
        ((Spinner) d.getView().findViewById(R.id.dectyp)).setSelection(5);
        waitFor("type 5", () -> true);
        // Type 5 takes addresses up to 9999, offers 33 function counts and hides the FX box.
        adr.setText("9999");
        assertEquals(9999, d.CurAdresse);
        assertEquals(33, d.maxFuncSelect.getCount());
        assertEquals(View.GONE, d.FXAdrBox.getVisibility());

        EditText two = new EditText(main);              // a lower bound of 10 lets "1" begin "15"
        two.setFilters(new InputFilter[]{new InputFilterMinMax(10, 99)});
        two.append("1");
        two.append("5");
        // Appending 0 would give 150, over 99, so the field keeps "15".
        two.append("0");
        assertEquals("15", two.getText().toString());
    }
}
