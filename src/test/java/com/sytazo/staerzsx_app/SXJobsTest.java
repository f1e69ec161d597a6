/*
 * Tests the switch keypad on tab 1 and the bus monitor on tab 2 against the local adapter, then
 * the rules of editing a slot's address. Key presses go through LokJobsTest.touch on SchaltB
 * buttons. The tests read slot text and the adapter's bus array to see what was sent. Frames from
 * otherClient check that the screens follow changes made by other devices. Restarting the activity
 * checks that slot addresses and the monitor's scroll position are kept.
 */
package com.sytazo.staerzsx_app;

import static org.junit.Assert.*;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The switch keypad and the bus monitor, against the stand-in adapter; then the
 * rules of address editing.
 */
@RunWith(RobolectricTestRunner.class)
public class SXJobsTest extends Rig {

    SXSchaltTab keypad() {
        main.tabLayout.getTabAt(1).select();
        // The tab's fragment and its view are made on the looper, so both must exist before the
        // keypad is used.
        waitFor("keypad", () -> main.sxSchaltTab != null && main.sxSchaltTab.getView() != null);
        return main.sxSchaltTab;
    }

    static String text(SXSchaltTab k, int slot) {
        return k.AddrSelect[slot].getText().toString();
    }

    static void keys(SXSchaltTab k, int... keys) {
        for (int i : keys) LokJobsTest.touch(k.SchaltB[i]);
    }

    @Test
    public void keypadSwitchesBitsOfTheSelectedSlotAndShowsOtherClients() throws Exception {
        linked("<SchaltAddr><adresse bus=\"0\" nr=\"10\"/><adresse bus=\"1\" nr=\"42\"/><adresse bus=\"0\" nr=\"0\"/></SchaltAddr>");
        SXSchaltTab k = keypad();
        k.AddrSelect[1].performClick();
        assertEquals(1, main.SchaltCurAddr);
        // Slot text is a marker ('*' for the selected slot, '!' otherwise), then bus:address, then
        // eight bit marks, then the value in decimal.
        assertEquals("*1:042!--------!000", text(k, 1));
        assertEquals("!0:010!--------!000", text(k, 0));
        keys(k, 1, 3);
        waitFor("bits 1 and 3", () -> adapter.bus[1][42] == 5);
        // Keys 1 and 3 set values 1 and 4, so the value is 5. The bit marks start from the lowest
        // bit, so they read "/-/-----".
        assertEquals("*1:042!/-/-----!005", text(k, 1));
        keys(k, 9);
        // Key 9 sets all eight bits (255), and key 0 clears them.
        waitFor("all bits", () -> adapter.bus[1][42] == 255);
        keys(k, 0);
        waitFor("no bits", () -> adapter.bus[1][42] == 0);

        otherClient(adapter, "065581000A81");
        // 0x81 = 129 written to bus 0, address 10 sets the lowest and the highest bit.
        waitFor("shown", () -> text(k, 0).equals("!0:010!/------/!129"));

        keys(k, 11, 0, 1, 0, 7);                         // Adr, then bus 0, address 107
        assertEquals(107, main.SchaltAddr[1]);
        assertEquals(0, main.SchaltBus[1]);
        // While the address is being edited, the bus digit alternates with '_' and the address is
        // followed by '*'.
        waitFor("blinking bus digit", () -> text(k, 1).startsWith("*_:107*"));
        keys(k, 11);
        // 0x80 sets only the highest bit, so key 8 must show as on.
        adapter.bus[0][107] = 0x80;
        waitFor("new address shown", () -> text(k, 1).equals("*0:107!-------/!128") && k.SchaltB[8].onOff);

        ctl.pause().stop().destroy();
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        main = ctl.get();
        // The text is read right after the restart, before any bus reply, so the address is kept
        // but the value reads 000.
        assertEquals("*0:107!--------!000", text(keypad(), 1));
    }

    @Test
    public void addressEditTakesBusAndHundredsAsZeroOrOneAndCapsAt111() throws Exception {
        launch("");
        SXSchaltTab k = keypad();
        keys(k, 11, 5, 1, 7, 1);                         // 5 is no bus number, 7 no hundreds: nothing happens
        // Trace: 11 starts editing, 5 is rejected, 1 sets bus 1, 7 is rejected, and 1 sets
        // hundreds 1, giving 100.
        assertEquals(1, main.SchaltBus[0]);
        assertEquals(100, main.SchaltAddr[0]);
        keys(k, 1, 9);                                    // tens 1 gives 110, ones 9 gives 119
        assertEquals(111, main.SchaltAddr[0]);
        keys(k, 0, 1, 5);                                 // editing starts over at the bus digit
        assertEquals(0, main.SchaltBus[0]);
        assertEquals(111, main.SchaltAddr[0]);            // hundreds 1 keeps 111; tens 5 gives 151, capped
        keys(k, 0, 0, 0, 0, 3);
        // The leading 0 is the ones digit of the previous edit, which gives 150 capped to 111.
        // Editing then starts over: bus 0, hundreds 0, tens 0, ones 3 gives 3.
        assertEquals(3, main.SchaltAddr[0]);
        assertEquals(0, adapter.bus[0][3]);               // editing sends nothing
    }

    SXMonitorTab monitor() {
        main.tabLayout.getTabAt(2).select();
        // Rows exist only after the list has laid out its children, so the test waits for those
        // views.
        waitFor("monitor", () -> main.sxMonitorTab != null && main.sxMonitorTab.sxListView.getChildCount() > 0);
        return main.sxMonitorTab;
    }

    static SXAdresse row(SXMonitorTab m, int pos) {
        return (SXAdresse) m.sxListView.getAdapter().getItem(pos);
    }

    @Test
    public void monitorTogglesBitsOfTheTickedRowAndFollowsTheBus() throws Exception {
        linked("");
        SXMonitorTab m = monitor();
        ListView list = m.sxListView;
        assertEquals(224, list.getCount());
        // A row is bus × 112 + address, so row 112 is bus 1, address 0, and row 223 is bus 1,
        // address 111.
        assertTrue(row(m, 112).equals(1, 0));
        assertTrue(row(m, 223).equals(1, 111));

        row(m, 2).bits[4].performClick();                 // row not ticked: nothing
        row(m, 1).selButton.performClick();
        row(m, 2).selButton.performClick();               // ticking row 2 unticks row 1
        assertFalse(row(m, 1).isSelected() || row(m, 1).selButton.isChecked());
        assertTrue(row(m, 2).isSelected());
        row(m, 1).bits[0].performClick();
        // bits[4] is the fifth bit, 0x10, so the adapter must store 16 at bus 0, address 2.
        row(m, 2).bits[4].performClick();
        waitFor("bit 5 of address 2", () -> adapter.bus[0][2] == 0x10);
        assertEquals(0, adapter.bus[0][1]);
        row(m, 2).bits[4].performClick();
        waitFor("bit 5 off again", () -> adapter.bus[0][2] == 0);

        // Writes 0x03 to bus 0, address 1, which sets that row's first two bits.
        otherClient(adapter, "065581000103");
        waitFor("row follows", () -> row(m, 1).bits[0].isOnOff() && row(m, 1).bits[1].isOnOff());
        assertFalse(row(m, 1).bits[0].isShow01());
        // A settings submit with true as the third argument is expected to switch the rows to 0/1
        // digits.
        main.onEinstellungenSelectedSubmit(main.ip, main.port, true, false);
        waitFor("0/1 digits", () -> row(m, 1).bits[0].isShow01());
    }

    @Test
    public void monitorScrollPositionComesBackAfterRestart() throws Exception {
        launch("");
        monitor().sxListView.setSelectionFromTop(150, 0);
        waitFor("scrolled", () -> main.sxMonitorTab.sxListView.getFirstVisiblePosition() == 150);
        ctl.pause().stop().destroy();
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        main = ctl.get();
        // The scroll position reached before the teardown is expected to come back both as a field
        // and in the list.
        assertEquals(150, main.SchaltScrollPos);
        assertEquals(150, monitor().sxListView.getFirstVisiblePosition());
    }
}
