package com.sytazo.staerzsx_app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.SXBusAdapter;

/**
 * Runs MainActivity against the stand-in adapter on a free port of 127.0.0.1.
 */
public abstract class Rig {
    SXBusAdapter adapter;
    ActivityController<MainActivity> ctl;
    MainActivity main;

    @Before
    public void startAdapter() throws IOException {
        // Port 0 lets the system pick a free port, so tests never share one.
        adapter = new SXBusAdapter(0).start();
    }

    @After
    public void stopAll() {
        // ctl is null when a test never launched the activity.
        if (ctl != null) ctl.pause().stop().destroy();
        adapter.stop();
    }

    static File settingsFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "settings.xml");
    }

    // settings.xml with the stand-in's address and the given further elements
    void writeSettings(String more) throws IOException {
        // This must run before buildActivity, because the activity reads the file while it is
        // being set up.
        try (FileWriter w = new FileWriter(settingsFile())) {
            w.write("<settings><ip>127.0.0.1</ip><port>" + adapter.port() + "</port>" + more + "</settings>");
        }
    }

    MainActivity launch(String more) throws IOException {
        writeSettings(more);
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        main = ctl.get();
        return main;
    }

    // lets the looper run in real time until the condition holds
    static void waitFor(String what, BooleanSupplier cond) {
        // The 8 s is real time, since replies come over UDP from another thread. Each pass moves
        // the looper clock on 10 ms.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (cond.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    // another device on the bus (a decoder or throttle) sends a frame to the adapter
    static void otherClient(SXBusAdapter to, String hex) throws IOException {
        // Every two hex digits make one byte. An odd last digit is dropped.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // The socket is sent from a free port, and nothing reads the adapter's reply to it.
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), to.port()));
        }
    }

    // the app is linked: version and bus have arrived
    MainActivity linked(String more) throws IOException {
        launch(more);
        // Both flags are needed: the version and the full bus come in separate replies.
        waitFor("version and bus", () -> main.verReceived && main.busReceived);
        return main;
    }
}
