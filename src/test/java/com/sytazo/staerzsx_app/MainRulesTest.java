/*
 * Tests updateUI, setSXValue, setSXBit and the settings file without a live link. quiet stops the
 * adapter and the timer and empties the command queue, so only frames the test feeds reach the
 * activity. feed turns ints into bytes, calls updateUI with the full length, then idles the main
 * looper so that work posted from there runs before the asserts. A reply frame is length, 0x54, a
 * status byte whose bit 0 means track on, the command, then the payload, as the adapter's sx()
 * builds it.
 */
package com.sytazo.staerzsx_app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the link jobs rest on: reply parsing in updateUI, range checks of setSXValue and
 * setSXBit, loading and saving settings.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class MainRulesTest extends Rig {

    // MainActivity with no adapter answering and no timer, so only the test talks to it
    void quiet(String more) throws Exception {
        launch(more);
        adapter.stop();
        main.stoptimertask();
        main.qe.clear();
        // With LastSendTime 0 no command counts as in flight, so a test that sets it non-zero
        // makes commands queue in qe, where they can be read back.
        main.LastSendTime = 0;
    }

    void feed(int... frame) {
        byte[] b = new byte[frame.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) frame[i];
        main.updateUI(b, b.length);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void repliesTooShortOrOutOfRangeAreIgnored() throws Exception {
        quiet("");
        feed(6, 0x54, 1, 1, 0, 5);                  // single value without its value byte
        feed(7, 0x54, 1, 1, 0, 112, 9);             // address beyond 111
        feed(6, 0x54, 1, 0x22, 1, 2);               // version without its third number
        // 228 bytes = 4 header bytes + 2 × 112 values. Byte 2, the status, stays 0x11 with bit 0
        // set, which is why track on is expected once the frame is accepted.
        int[] bus = new int[228];
        Arrays.fill(bus, 0x11);
        bus[1] = 0x54; bus[3] = 3;
        // 227 bytes hold only 223 values, so nothing of this frame may be stored.
        feed(Arrays.copyOf(bus, 227));              // whole bus one byte short
        assertEquals(0, main.getSXValue(0, 5));
        assertEquals(0, main.getSXValue(0, 0));
        assertEquals("", main.AdapterVersion);
        assertFalse(main.busReceived);

        // Status 0 means track off, and 0xC8 = 200 is stored for bus 0, address 5.
        feed(7, 0x54, 0, 1, 0, 5, 0xC8);
        assertEquals(200, main.getSXValue(0, 5));
        assertEquals(0, main.TrackOn);              // status bit 0 clear: track off
        feed(bus);
        assertTrue(main.busReceived);
        // Bus 1 address 111 is byte 4 + 112 + 111 = 227, the last one.
        assertEquals(0x11, main.getSXValue(1, 111));
        assertEquals(1, main.TrackOn);
    }

    @Test
    public void ownEchoIsSkippedAndRepliesWaitForQueuedCommands() throws Exception {
        quiet("");
        // This is what the app sends when it writes 0x33 to bus 0, address 5. A reply with that
        // same value is taken as its own echo and skipped, but 0x34 is applied.
        main.LastCommand = "065581000533";
        feed(7, 0x54, 1, 1, 0, 5, 0x33);
        assertEquals(0, main.getSXValue(0, 5));
        feed(7, 0x54, 1, 1, 0, 5, 0x34);
        assertEquals(0x34, main.getSXValue(0, 5));

        main.LastSendTime = 1;                      // a command is in flight, so the next one queues
        main.sendCommand("065581000601");
        feed(7, 0x54, 1, 1, 0, 6, 0x44);
        // Address 6 has a command queued, so the reply's 0x44 is not applied.
        assertEquals(0, main.getSXValue(0, 6));
        assertEquals(0, main.LastSendTime);         // any reply frees the channel
        assertEquals(1, main.qe.size());
    }

    @Test
    public void setSXValueAndSetSXBitKeepToTheirRanges() throws Exception {
        quiet("");
        main.LastSendTime = 1;
        // Bus 2, address 112, value 256 and bus -1 are each out of range, and none of them may
        // queue a command.
        main.setSXValue(2, 0, 0);
        main.setSXValue(0, 112, 0);
        main.setSXValue(0, 0, 256);
        main.setSXValue(-1, 0, 0);
        assertTrue(main.qe.isEmpty());
        main.setSXValue(1, 12, 200);
        // 06 55 81 01 0C C8 writes to bus 1, address 0x0C = 12, value 0xC8 = 200, and the local
        // value changes at once.
        assertEquals("065581010CC8", main.qe.poll());
        assertEquals(200, main.getSXValue(1, 12));

        // Sets the known value to 0x05, bits 0 and 2. Bit index 3 adds 0x08, giving 0x0D; clearing
        // bit 0 then gives 0x0C.
        main.checkSXValueChange(0, 5, 0x05);
        main.setSXBit(0, 5, 3, true);
        assertEquals("06558100050D", main.qe.poll());
        main.setSXBit(0, 5, 0, false);
        assertEquals("06558100050C", main.qe.poll());
        main.setSXBit(0, 5, 2, true);               // already set
        // Index 8 is past bits 0 to 7, so nothing is queued.
        main.setSXBit(0, 5, 8, true);
        assertTrue(main.qe.isEmpty());
    }

    @Test
    public void loadFillsSecondAddressAndSaveLeavesOutTheEmptyEntries() throws Exception {
        quiet("<loks><lok adresse=\"20\" loktyp=\"0\" maxfunc=\"1\" name=\"A\"/>"
                + "<lok adresse=\"111\" loktyp=\"0\" maxfunc=\"1\" name=\"B\"/></loks>"
                + "<SchaltAddr><adresse bus=\"1\" nr=\"7\"/><adresse bus=\"0\" nr=\"8\"/><adresse bus=\"1\" nr=\"9\"/></SchaltAddr>");
        // Entry 0 is the "new loco" entry with address -1; the file's locos follow it.
        assertEquals(-1, main.LokDB.get(0).adresse);
        // For A, 20 + 1 gives 21. For B, 111 + 1 would be 112, past the last address, so its
        // second address is 0.
        assertEquals(21, main.LokDB.get(1).adresse2);
        assertEquals(0, main.LokDB.get(2).adresse2);
        assertArrayEquals(new int[]{1, 0, 1}, main.SchaltBus);
        assertArrayEquals(new int[]{7, 8, 9}, main.SchaltAddr);
        main.save();
        String xml = new String(Files.readAllBytes(settingsFile().toPath()));
        // The "new loco" entry, with its -1 address, must not be written.
        assertFalse(xml.contains("\"-1\""));
        assertTrue(xml.contains("<lok adresse=\"111\" adresse2=\"0\""));

        main.LokSort = 2;                           // by type and address: "new loco" stays first
        main.SortLokList();
        assertEquals(-1, main.LokDB.get(0).adresse);

        Files.write(settingsFile().toPath(), xml.substring(0, 60).getBytes());
        // After a failed parse, only the "new loco" entry and the two default turntable entries
        // remain.
        main.load();                                // a file cut short leaves the defaults
        assertEquals(1, main.LokDB.size());
        assertEquals(2, main.DSDB.size());
    }

    @Test
    public void aTrackStatusBeforeTheMenuExistsShowsOnceItDoes() throws Exception {
        writeSettings("");
        // Only create() has run, so the options menu and its check box do not exist yet when the
        // track status comes in.
        ctl = Robolectric.buildActivity(MainActivity.class).create();
        main = ctl.get();
        feed(7, 0x54, 1, 1, 0, 5, 0xC8);
        ctl.start().postCreate(null).resume().visible();
        waitFor("track on", () -> main.TrackOn == 1 && main.checki.isChecked());
        // After the menu is built, the StopGo icon must show the track on status that came in
        // before it.
        assertEquals(android.R.drawable.presence_online, shadowOf(main.StopGo.getIcon()).getCreatedFromResId());
    }
}
