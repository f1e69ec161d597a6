/*
 * Drives the turntable tab and its dialog through a running MainActivity and the adapter inherited
 * from Rig. Each test starts the activity with a turntable list as XML, then tab() selects the tab
 * and edit() opens the dialog for a spinner entry. drawn, press and pressExit turn exits and
 * button rectangles into touch events, and arrives plays the decoder's answer through another
 * client. The results are read back from adapter.bus or from the app's state by polling with
 * waitFor.
 */
package com.sytazo.staerzsx_app;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The turntable tab and dialog, against the stand-in adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class DSJobsTest extends Rig {

    /**
     * A type 1 turntable with 24 exits, using control address 90 and feedback address 91 on bus 1.
     */
    static final String ALPHA = "<ds steueradresse=\"90\" meldeadresse=\"91\" bus=\"1\" DSTyp=\"1\" Abgaenge=\"24\" name=\"Alpha\"/>";
    /**
     * A type 0 turntable with 48 exits, using control address 85 and feedback address 0 on bus 0.
     */
    static final String T0 = "<ds steueradresse=\"85\" meldeadresse=\"0\" bus=\"0\" DSTyp=\"0\" Abgaenge=\"48\" name=\"T0\"/>";

    DSTab tab() {
        // The turntable tab is index 3. Its fragment and view exist only after selection, so the
        // wait is required before dsTab is used.
        main.tabLayout.getTabAt(3).select();
        waitFor("turntable tab", () -> main.dsTab != null && main.dsTab.getView() != null);
        return main.dsTab;
    }

    DSSettingDialog edit(DSTab t, int position) {
        t.DSSelect.setSelection(position);
        // Waiting on curDS makes sure the spinner's listener has run, so the edit button opens the
        // chosen entry.
        waitFor("selected", () -> main.curDS == position);
        t.dsEdit.performClick();
        // A one-element array lets the lambda hand the found dialog out.
        DSSettingDialog[] d = {null};
        waitFor("turntable dialog", () -> {
            for (Fragment f : t.getFragmentManager().getFragments())
                if (f instanceof DSSettingDialog && f.getView() != null) d[0] = (DSSettingDialog) f;
            return d[0] != null;
        });
        return d[0];
    }

    @Test
    public void dialogCreatesEditsAndDropDownDeletesTurntables() throws Exception {
        launch("<drehscheiben>" + ALPHA + "</drehscheiben>");
        DSTab t = tab();
        // With one saved turntable, the spinner shows it plus a trailing "new" entry.
        assertEquals(2, t.DSSelect.getCount());
        assertEquals(main.getString(R.string.newds), t.DSSelect.getItemAtPosition(1).toString());

        // Opening the "new" entry shows the defaults: control 85, feedback 0, type 0, 48 exits and
        // bus SX0.
        DSSettingDialog d = edit(t, 1);
        assertEquals(85, d.dssteueradresse.getValue());
        assertEquals(0, d.dsmeldeadresse.getValue());
        assertTrue(d.dsTyp0.isChecked());
        assertEquals(48, d.dsnumcon.getListValue());
        assertTrue(((RadioButton) d.getView().findViewById(R.id.dsoptSX0)).isChecked());
        d.dsname.setText("Beta");
        d.getView().findViewById(R.id.dsSelectOK).performClick();
        // After saving, the list holds Alpha, Beta and a trailing entry with control address -1,
        // and the spinner stays on Beta.
        assertEquals(3, main.DSDB.size());
        assertEquals("Beta", main.DSDB.get(1).name);
        assertEquals(85, main.DSDB.get(1).steueradresse);
        assertEquals(-1, main.DSDB.get(2).steueradresse);
        assertEquals(1, t.DSSelect.getSelectedItemPosition());

        d = edit(t, 0);
        assertTrue(d.dsTyp1.isChecked());
        assertEquals(24, d.dsnumcon.getListValue());
        assertTrue(((RadioButton) d.getView().findViewById(R.id.dsoptSX1)).isChecked());
        d.dssteueradresse.setValue(50);
        d.dsTyp2.setChecked(true);
        // Choosing type 2 hides the feedback address block.
        assertEquals(View.GONE, d.getView().findViewById(R.id.dsBlockMelde).getVisibility());
        d.getView().findViewById(R.id.dsSelectOK).performClick();
        assertEquals(50, main.DSDB.get(0).steueradresse);
        assertEquals(2, main.DSDB.get(0).DSTyp);
        assertEquals(3, main.DSDB.size());

        // The delete button in a drop-down row asks first; answer(null) confirms it.
        t.DSListAdapter.getDropDownView(1, null, t.DSSelect).findViewById(R.id.spnItemDel).performClick();
        LokJobsTest.answer(null);
        assertEquals(2, main.DSDB.size());
        assertEquals("Alpha", main.DSDB.get(0).name);

        // Recreating the activity shows that the edits and the deletion were stored and read back.
        ctl.pause().stop().destroy();
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        main = ctl.get();
        assertEquals(2, main.DSDB.size());
        assertEquals(50, main.DSDB.get(0).steueradresse);
        assertEquals(-1, main.DSDB.get(1).steueradresse);
    }

    // the buttons' places are set when the ring is drawn
    static DSIndicator drawn(DSTab t) {
        DSIndicator i = t.dsIndic;
        // Drawing onto a bitmap of the view's size computes the ring centre, size and button
        // rectangles that the presses below aim at.
        i.draw(new Canvas(Bitmap.createBitmap(i.getWidth(), i.getHeight(), Bitmap.Config.ARGB_8888)));
        return i;
    }

    static void press(DSIndicator i, float x, float y, boolean up) {
        // Both events use time 0. With up false only ACTION_DOWN is sent, so a button stays held.
        i.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        if (up) i.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void press(DSTab t, RectF r) {
        DSIndicator i = drawn(t);
        press(i, r.centerX(), r.centerY(), true);
    }

    // a point on the ring at the given exit
    static void pressExit(DSTab t, int exit) {
        DSIndicator i = drawn(t);
        // Exit 1 sits at 12 o'clock and exits run clockwise. For example, exit 20 of 48 is
        // 360*19/48 = 142.5 degrees. y is subtracted because screen y grows downward.
        double a = Math.toRadians(360.0 * (exit - 1) / i.getAbgaenge());
        press(i, i.xOffSet + (float) (i.size / 2 * Math.sin(a)), i.yOffSet - (float) (i.size / 2 * Math.cos(a)), true);
    }

    // the turntable's decoder reports its position and clears the start or turn bits
    void arrives(int control, int position) throws Exception {
        // The first frame writes the control value to address 85 and the second writes the
        // position to feedback address 0. The wait checks that both reached the app.
        otherClient(adapter, String.format("0655810055%02X", control));
        otherClient(adapter, String.format("0655810000%02X", position));
        waitFor("position " + position, () -> main.getSXValue(0, 85) == control && main.dsTab.dsIndic.getCurrent() == position);
    }

    void expect(String what, int value) {
        // Polls the adapter's bus 0 until the app's command has landed on address 85.
        waitFor(what, () -> adapter.bus[0][85] == value);
    }

    @Test
    public void type0TurntableInAutoAndManualMode() throws Exception {
        // 0x44 is the auto bit 0x40 plus 4, and the low bits count exits from 0, so 4 means exit
        // 5.
        adapter.bus[0][85] = 0x44;          // auto mode, target exit 5
        adapter.bus[0][0] = 12;             // feedback: at exit 12
        linked("<drehscheiben>" + T0 + "</drehscheiben>");
        DSTab t = tab();
        waitFor("ring", () -> t.dsIndic.getCurrent() == 12 && t.dsIndic.getDest() == 5);
        pressExit(t, 20);
        assertEquals(20, t.dsIndic.getDest());
        press(t, t.dsIndic.RectdsGoto);
        // 0xD3 = 0x80 start + 0x40 auto + 19, which is exit 20.
        expect("go to 20", 0xD3);
        press(t, t.dsIndic.Rectdsstop);
        // Stop clears only the start bit, giving 0xD3 to 0x53.
        expect("stop", 0x53);
        // Masking with 0x7F clears the start bit, as a decoder does when it has arrived.
        arrives(adapter.bus[0][85] & 0x7F, 20);
        press(t, t.dsIndic.Rectds1re);
        // One step right from exit 20 is exit 21, sent as 0xC0 + 20 = 0xD4.
        expect("step right", 0xD4);
        arrives(adapter.bus[0][85] & 0x7F, 21);
        press(t, t.dsIndic.Rectds1le);
        expect("step left", 0xD3);
        arrives(adapter.bus[0][85] & 0x7F, 20);
        press(t, t.dsIndic.Rectds180li);
        // Half a turn from exit 20 of 48 is exit 44, sent as 0xC0 + 43.
        expect("turn", 0xC0 + 43);
        arrives(adapter.bus[0][85] & 0x7F, 44);
        press(t, t.dsIndic.Rectdssync);
        expect("sync", 0xFF);

        DSIndicator i = drawn(t);
        i.Rectdsauto.set(0, 0, 40, 16);     // Robolectric's legacy graphics measure no text: the label's size on a screen
        press(i, i.Rectdsauto.centerX() / 0.75f, i.Rectdsauto.centerY() / 0.75f, true);
        // Switching to manual clears the whole control value.
        expect("manual", 0x00);
        waitFor("manual shown", () -> !i.isDsAutoState());
        drawn(t);
        // Only the down event is sent, so the step-left bit 0x02 stays set until the bare
        // ACTION_UP below.
        press(i, t.dsIndic.Rectds1le.centerX(), t.dsIndic.Rectds1le.centerY(), false);
        expect("step left held", 0x02);
        i.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        expect("released", 0x00);
        press(t, t.dsIndic.Rectds180re);
        // Manual mode uses single bits: 0x04 turns right, 0x08 turns left and 0x80 syncs.
        expect("turn right", 0x04);
        // While a turn runs, the buttons are greyed.
        waitFor("running", () -> i.isGreyButtons());
        // Control value 0 clears the turn bit, and the feedback reports exit 44.
        arrives(0, 44);
        press(t, t.dsIndic.Rectds180li);
        expect("turn left", 0x08);
        arrives(0, 20);
        press(t, t.dsIndic.Rectdssync);
        expect("sync", 0x80);
    }

    @Test
    public void type1TurntableGoesStepsAndTurns() throws Exception {
        adapter.bus[1][91] = 0x21;          // feedback: upper half, exit 14 of 24
        linked("<drehscheiben>" + ALPHA + "</drehscheiben>");
        DSTab t = tab();
        waitFor("ring", () -> t.dsIndic.getCurrent() == 14);
        // Type 1 shows neither the auto/manual label nor sync.
        assertFalse(t.dsIndic.isDsAutoVisible() || t.dsIndic.isDsSyncVisible());
        pressExit(t, 3);
        press(t, t.dsIndic.RectdsGoto);
        // Going to exit 3 writes 2 to control address 90 on bus 1, since exits count from 0.
        waitFor("go to 3", () -> adapter.bus[1][90] == 2);
        // Writes 2 to bus 1 address 0x5B, which is 91, the feedback address.
        otherClient(adapter, "065581015B02");        // the decoder reports exit 3
        waitFor("arrived", () -> t.dsIndic.getCurrent() == 3 && t.dsIndic.getDest() == 3);
        press(t, t.dsIndic.Rectds1le);
        // Step left and turn set 0x40 and 0x60 over the same low value 2.
        waitFor("step left", () -> adapter.bus[1][90] == 0x42);
        press(t, t.dsIndic.Rectds180li);
        waitFor("turn", () -> adapter.bus[1][90] == 0x62);
    }
}
