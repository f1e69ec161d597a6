package com.sytazo.staerzsx_app;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the turntable job: Drehscheibe's decoding and commands per type and mode,
 * DSIndicator's mapping of touches.
 */
@RunWith(RobolectricTestRunner.class)
public class DSRulesTest extends Rig {

    /**
     * A turntable on control address 85 with the adapter stopped, so its commands can be read from
     * main.qe.
     */
    Drehscheibe ds(int typ, int melde) throws Exception {
        launch("");
        adapter.stop();
        // The timer is stopped so nothing drains main.qe in the meantime.
        main.stoptimertask();
        main.LastSendTime = 1;          // commands stay in the queue
        Drehscheibe d = new Drehscheibe(main);
        d.DSTyp = typ;
        d.steueradresse = 85;
        d.meldeadresse = melde;
        d.Abgaenge = typ == 1 ? 24 : 48;
        return d;
    }

    void bus(int addr, int value) {
        // Feeds a bus 0 value as if the adapter had reported it.
        main.checkSXValueChange(0, addr, value);
    }

    @Test
    public void type0And2DecodeControlAndFeedbackValues() throws Exception {
        Drehscheibe d = ds(0, 0);
        // Per the asserts below, 0xC4 is auto mode, running, with target exit 5.
        bus(85, 0xC4);
        bus(0, 30);
        assertEquals(5, d.getDestPos());
        assertEquals(30, d.getCurPos());                // the feedback value as it is
        assertEquals(1, d.dsModus());
        assertEquals(1, d.Running());
        bus(0, 0x40);
        // A feedback value with 0x40 set reads as position 0.
        assertEquals(0, d.getCurPos());
        d.meldeadresse = -1;                            // no feedback address: the control value tells
        assertEquals(0, d.getCurPos());                 // 0xC4 is running, no position
        // 0x44 is at rest, so without feedback the control value gives exit 5.
        bus(85, 0x44);
        assertEquals(5, d.getCurPos());
        assertEquals(0, d.Running());
        d.DSTyp = 2;
        d.meldeadresse = 0;
        assertEquals(5, d.getCurPos());                 // type 2 always reads the control value
        bus(85, 0x08);
        // Without the 0x40 bit the turntable is in manual mode, with no target and no single-turn
        // button.
        assertEquals(0, d.dsModus());
        assertEquals(1, d.Running());                   // manual: a turn bit is set
        assertEquals(0, d.getDestPos());
        assertFalse(d.singleTurnVisible());
    }

    @Test
    public void type1DecodesBothHalvesOfTheBridge() throws Exception {
        Drehscheibe d = ds(1, 86);
        // 0x21 is exit 14 of 24: 0x20 adds half the ring, 12, to 1 + 1; address 86 gives the
        // current exit the same way.
        bus(85, 0x21);
        bus(86, 0xC3);
        assertEquals(14, d.getDestPos());
        assertEquals(4, d.getCurPos());                 // the running bits are masked off
        assertEquals(1, d.Running());
        // Type 1 has no mode, so dsModus is -1.
        assertEquals(-1, d.dsModus());
        bus(85, 0x40);
        assertEquals(0, d.getDestPos());
        assertFalse(d.noResponse() || d.stopVisible() || d.syncVisible());
        // Exit 13 is the first of the upper half: 0x20.
        d.sendToAnschluss(13);
        assertEquals("0655810055" + "20", main.qe.poll());
        // Exit 25 lies past 24 exits, and type 1 has no stop or sync command, so nothing is
        // queued.
        d.sendToAnschluss(25);
        d.Stop();
        d.Sync();
        assertTrue(main.qe.isEmpty());
    }

    @Test
    public void autoModeCommandsWrapAroundTheRing() throws Exception {
        Drehscheibe d = ds(0, -1);
        d.setAuto(true);                                // auto, then the position request
        assertEquals("065581005540", main.qe.poll());
        assertEquals("0655810055F0", main.qe.poll());
        // noResponse stays true until a control value comes back.
        assertTrue(d.noResponse());
        bus(85, 0x40);                                  // at exit 1
        d.stepLeft();
        assertEquals("0655810055EF", main.qe.poll());   // exit 48
        bus(85, 0x40 + 47);
        d.stepRight();
        assertEquals("0655810055C0", main.qe.poll());   // exit 1
        bus(85, 0x40 + 29);
        d.TurnRight();
        assertEquals("0655810055C5", main.qe.poll());   // 30 + 24 = 54 is exit 6
        // Exit 49 lies past 48 exits and is not sent.
        d.sendToAnschluss(49);
        assertTrue(main.qe.isEmpty());
        bus(85, 0xC5);
        d.Stop();
        // Stop clears the start bit: 0xC5 becomes 0x45.
        assertEquals("065581005545", main.qe.poll());
        bus(85, 0x40);
        d.setAuto(true);                                // already auto: nothing
        assertTrue(main.qe.isEmpty());
    }

    @Test
    public void manualModeCommandsSetBitsAndReleaseClearsThem() throws Exception {
        Drehscheibe d = ds(0, 0);
        // In manual mode each command ORs one bit into the control value; 0x30 stays.
        bus(85, 0x30);
        d.stepLeft();
        assertEquals("065581005532", main.qe.poll());
        // ReleaseButton clears the step bit, back to 0x30.
        d.ReleaseButton();
        assertEquals("065581005530", main.qe.poll());
        d.stepRight();
        d.TurnRight();
        // No release comes between them, so TurnRight's bit adds to stepRight's: 0x31 | 0x04 =
        // 0x35.
        assertEquals("065581005531", main.qe.poll());
        assertEquals("065581005535", main.qe.poll());
        bus(85, 0x30);
        d.Sync();
        // Manual sync sets the top bit: 0x30 becomes 0xB0.
        assertEquals("0655810055B0", main.qe.poll());
    }

    @Test
    public void ringTouchesMapToExitsAndButtons() throws Exception {
        launch("");
        DSIndicator i = new DSIndicator(main);
        i.layout(0, 0, 400, 480);
        // getAbgang needs the offsets and Rect fields that draw sets.
        i.draw(new Canvas(Bitmap.createBitmap(400, 480, Bitmap.Config.ARGB_8888)));
        // r stays 2 px inside the ring's edge, so the points fall on the ring.
        float c = i.xOffSet, r = i.size / 2 - 2;
        assertEquals(1, i.getAbgang(c, i.yOffSet - r, true));          // 12 o'clock
        assertEquals(13, i.getAbgang(c + r, i.yOffSet, true));         // 3 o'clock
        assertEquals(25, i.getAbgang(c, i.yOffSet + r, true));         // 6 o'clock
        assertEquals(1, i.getAbgang(c - 3, i.yOffSet - r, true));      // near 12 o'clock rounds to exit 1
        assertEquals(48, i.getAbgang(c - 26, i.yOffSet - r + 4, true)); // 7.5 degrees left of it
        assertEquals(-1, i.getAbgang(c + r / 2, i.yOffSet, true));     // inside the ring
        // With false, a drag, a point inside the ring maps to an exit too.
        assertEquals(13, i.getAbgang(c + r / 2, i.yOffSet, false));    // a drag maps any point
        assertEquals(DSIndicator.DSSYNC, i.getAbgang(i.Rectdssync.centerX(), i.Rectdssync.centerY(), true));

        i.setCurrent(3);
        i.setDest(5);                                   // a target is pending: a turn shifts it
        assertEquals(-1, i.getAbgang(i.Rectds180li.centerX(), i.Rectds180li.centerY(), true));
        // With a target pending, the turn moves it half the ring, 5 + 24 = 29, and the touch
        // returns -1 instead of a button.
        assertEquals(29, i.getDest());
        assertEquals(DSIndicator.DSGOTO, i.getAbgang(i.RectdsGoto.centerX(), i.RectdsGoto.centerY(), true));
        i.setDest(3);
        // When the target equals the current exit, the turn area acts as a button.
        assertEquals(DSIndicator.DS180LI, i.getAbgang(i.Rectds180li.centerX(), i.Rectds180li.centerY(), true));

        i.setGreyButtons(true);                         // running: only stop and the mode label
        assertEquals(-1, i.getAbgang(c, i.yOffSet - r, true));
        assertEquals(DSIndicator.DSSTOP, i.getAbgang(i.Rectdsstop.centerX(), i.Rectdsstop.centerY(), true));
        i.setGreyButtons(false);
        i.setDsAutoState(false);                        // manual mode: the ring takes no target
        assertEquals(-1, i.getAbgang(c, i.yOffSet - r, true));
        i.setDsAutoState(true);
        i.layout(0, 0, 480, 480);                       // square: the ring ends right of x = size
        assertEquals(13, i.getAbgang(i.xOffSet + i.size / 2 - 2, i.yOffSet, true));
    }
}
