/*
 * Drives the loco tab and the loco dialog against the adapter inherited from Rig. Tests click or
 * touch controls, then wait until the adapter's bus array or its loco frame map shows the command.
 * otherClient injects frames as another throttle would, and the test then waits for the tab to
 * show them. The static helpers touch, find, openDialog and answer are also called from DSJobsTest
 * and LokRulesTest.
 */
package com.sytazo.staerzsx_app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The loco tab and the loco dialog, against the stand-in adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class LokJobsTest extends Rig {

    static void touch(View v) {
        // A down/up pair at (1, 1) reaches views that act on raw touches rather than on clicks.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    LokControlTab tab() {
        return main.lokControlTab;
    }

    @Test
    public void sxLocoSpeedDirectionFunctionsAndStopReachTheBus() throws Exception {
        linked("");
        LokControlTab t = tab();
        t.LokSpeed.setProgress(10);
        // The default SX loco sits on bus 0 address 5. The speed goes in the low bits, and 0x20,
        // 0x40 and 0x80 carry reverse, F0 and F1.
        waitFor("speed 10", () -> adapter.bus[0][5] == 10);
        t.speedPlus.performClick();
        waitFor("speed 11", () -> adapter.bus[0][5] == 11);
        t.speedMinus.performClick();
        waitFor("speed 10 again", () -> adapter.bus[0][5] == 10);
        touch(t.Richtung);
        // Reversing also stops the loco, so 0x20 is sent with speed 0.
        waitFor("reverse, stopped", () -> adapter.bus[0][5] == 0x20);
        touch(t.LokF[0]);
        waitFor("F0", () -> adapter.bus[0][5] == 0x60);
        touch(t.LokF[1]);
        waitFor("F1", () -> adapter.bus[0][5] == 0xE0);
        t.LokSpeed.setProgress(7);
        waitFor("speed 7", () -> adapter.bus[0][5] == 0xE7);
        touch(t.Halt);
        // Halt clears the speed but keeps direction and functions, and vibrates for 50 ms.
        waitFor("stop", () -> adapter.bus[0][5] == 0xE0);
        assertEquals(50, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        main.volKeys = true;
        // Resubmitting the settings with volKeys set hides the plus/minus buttons and hands speed
        // to the volume keys.
        main.onEinstellungenSelectedSubmit(main.ip, main.port, false, false);
        assertEquals(View.GONE, t.speedButtons.getVisibility());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        // One volume-up press adds a step: 0xE0 becomes 0xE1.
        waitFor("volume up", () -> adapter.bus[0][5] == 0xE1);

        // Value 0x03 means speed 3, forward, with F0 and F1 off.
        otherClient(adapter, "065581000503");     // another throttle: speed 3 forward, no functions
        waitFor("shown", () -> t.LokSpeed.getProgress() == 3 && t.Richtung.Direction.equals("f") && !t.LokF[0].onOff);
    }

    @Test
    public void sxLocoWithFxAddressSendsF2ToF9OnTheSecondAddress() throws Exception {
        linked("");
        LokControlTab t = tab();
        t.onLokSelectedSubmit(20, 1, 111, 9, 21);
        touch(t.LokF[2]);      // portrait, three columns: LokF2 holds F2
        // F2 lands on bit 0 of the second address 21.
        waitFor("F2", () -> adapter.bus[0][21] == 0x01);
        // 0x82 on address 21 sets bits 1 and 7, which the tab shows as F3 and F9, with F2 off.
        otherClient(adapter, "065581001582");
        main.tabLayout.getTabAt(2).select();    // the whole bus is polled off the loco tab
        waitFor("F3 and F9 shown", () -> t.LokF[3].onOff && t.LokF[11].onOff && !t.LokF[2].onOff);
    }

    @Test
    public void nonSxLocoFrameCarriesSpeedDirectionFunctionsAndShowsOtherThrottles() throws Exception {
        linked("");
        LokControlTab t = tab();
        t.onLokSelectedSubmit(300, 4, 9999, 8, 0);            // type 4: command 1, address 4/0xB0
        // The tab waits for a status reply before the speed and functions are changed.
        waitFor("status", () -> !t.waitForStatus);
        t.LokSpeed.setProgress(1);
        touch(t.LokF[0]);
        touch(t.LokF[1]);
        // The key joins command, high address byte and low address byte, where 176 is 0xB0. The
        // stored frame must match all eight values.
        waitFor("loco frame", () -> Arrays.equals(adapter.locos.get("1/4/176"), new int[]{1, 4, 0xB2, 2, 1, 0, 0, 0}));
        // Status byte 0x85 is raw step 5 with the reverse bit, shown as slider 4.
        otherClient(adapter, "0B5594" + "0104B2" + "85" + "06000000");
        waitFor("shown", () -> t.LokSpeed.getProgress() == 4 && t.Richtung.Direction.equals("r")
                && !t.LokF[1].onOff && t.LokF[2].onOff && t.LokF[3].onOff && t.LokF[0].onOff);
    }

    /**
     * Depth-first search that returns the first view of the type, the root included, or null.
     */
    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        return null;
    }

    static LokSettingDialog openDialog(MainActivity main) {
        // Clicking the name display opens the dialog. Its fragment is looked up in the tab's
        // fragment manager until its view exists.
        main.lokControlTab.lokNameSelect.performClick();
        LokSettingDialog[] d = {null};
        waitFor("loco dialog", () -> {
            for (Fragment f : main.lokControlTab.getFragmentManager().getFragments())
                if (f instanceof LokSettingDialog && f.getView() != null) d[0] = (LokSettingDialog) f;
            return d[0] != null;
        });
        return d[0];
    }

    // the name dialog or the overwrite question: answer it
    static void answer(String name) {
        AlertDialog a = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null name leaves the text as it is and only confirms, which answers yes/no questions.
        if (name != null) ((EditText) find(a.getWindow().getDecorView(), EditText.class)).setText(name);
        a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("answer", () -> true);
    }

    @Test
    public void locoDialogSavesPicksDeletesAndHandsTheLocoToTheTab() throws Exception {
        linked("");
        LokSettingDialog d = openDialog(main);
        View v = d.getView();
        ((Spinner) v.findViewById(R.id.dectyp)).setSelection(1);
        // Type 1 shows the FX address box and offers 10 function counts.
        waitFor("type 1", () -> v.findViewById(R.id.fxAdrBox).getVisibility() == View.VISIBLE);
        assertEquals(10, d.maxFuncSelect.getCount());
        ((EditText) v.findViewById(R.id.lokAddr)).setText("12");
        ((EditText) v.findViewById(R.id.fxAddr)).setText("150");
        assertEquals(110, d.CurAdresse2);
        d.maxFuncSelect.setSelection(4);
        v.findViewById(R.id.lokSave).performClick();
        answer("Kroko");
        // The saved loco is entry 1, after entry 0.
        assertEquals("Kroko", main.LokDB.get(1).name);

        ((EditText) v.findViewById(R.id.lokAddr)).setText("14");
        v.findViewById(R.id.lokSave).performClick();
        answer("Kroko");
        // Saving under an existing name asks whether to overwrite. Confirming keeps the count at
        // two and stores address 14.
        answer(null);                                      // overwrite: yes
        assertEquals(2, main.LokDB.size());
        assertEquals(14, main.LokDB.get(1).adresse);

        ((EditText) v.findViewById(R.id.lokAddr)).setText("30");
        v.findViewById(R.id.lokSave).performClick();
        answer("Taurus");
        assertEquals(3, main.LokDB.size());
        d.LocoSelect.setSelection(1);
        // Picking an entry loads its address and type into the dialog.
        waitFor("picked", () -> d.CurAdresse == 14 && d.LokTyp.getSelectedItemPosition() == 1
                && ((EditText) v.findViewById(R.id.lokAddr)).getText().toString().equals("14"));

        View row = d.LokListAdapter.getDropDownView(2, null, d.LocoSelect);
        // Deletes Taurus at row 2 after the confirmation.
        row.findViewById(R.id.spnItemDel).performClick();
        answer(null);
        assertEquals(2, main.LokDB.size());
        assertEquals("Kroko", main.LokDB.get(1).name);

        // OK hands the loco to the tab, whose status request then targets address 0x0E, which is
        // 14.
        v.findViewById(R.id.lokSelectOK).performClick();
        LokControlTab t = tab();
        assertEquals(14, t.CurAdresse);
        assertEquals(1, t.LokTyp);
        assertEquals(4, t.maxFuncCount);
        assertTrue(t.lokNameSelect.getText().toString().startsWith("Kroko"));
        assertTrue(main.getLokStatRequest().startsWith("065501000E"));
        // The tab picks up the value written straight to the bus by polling.
        adapter.bus[0][14] = 9;
        waitFor("polled status", () -> t.LokSpeed.getProgress() == 9);

        // After the activity is recreated, both the loco list and the current loco are still
        // there.
        ctl.pause().stop().destroy();
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        main = ctl.get();
        assertEquals("Kroko", main.LokDB.get(1).name);
        assertEquals(14, main.lokControlTab.CurAdresse);
    }
}
