package com.sytazo.staerzsx_app;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * UDP link to the SX-Bus adapter: one socket on a free local port. Commands go out as one datagram
 * each to ip:port; every datagram that comes back is handed to MainActivity.updateUI.
 */
public class UDP_Server {

    MainActivity main;
    String ip = "";
    int port;
    DatagramSocket socket = null;
    // Sending happens off the main thread, one datagram after the other
    ExecutorService sender = Executors.newSingleThreadExecutor();

    public UDP_Server(MainActivity main, int port) {
        this.main = main;
        this.port = port;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void runUdpServer() {
        try {
            socket = new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace();
            return;
        }
        // The receiver keeps its own reference, so a later runUdpServer that replaces socket does
        // not change which socket this thread reads.
        final DatagramSocket s = socket;
        Thread receiver = new Thread(new Runnable() {
            public void run() {
                byte[] buffer = new byte[1024];
                while (!s.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        s.receive(packet);
                    } catch (IOException e) {
                        return;     // socket closed
                    }
                    // The one buffer is reused for every packet, so the data is copied out to its
                    // length before the next receive overwrites it.
                    main.updateUI(Arrays.copyOf(packet.getData(), packet.getLength()), packet.getLength());
                }
            }
        });
        // As a daemon, the thread blocked in receive never keeps the process alive.
        receiver.setDaemon(true);
        receiver.start();
    }

    public void stop_UDP_Server() {
        sender.shutdown();
        if (socket != null) socket.close();
    }

    // "0655" -> bytes 0x06 0x55, sent as one datagram
    public void NachrichtSenden(String hex) {
        // Integer division drops an odd trailing character, and parseInt throws on a non-hex pair
        // before anything is queued.
        final byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // These values are captured now, so a later setIp or setPort applies only to messages sent
        // after it.
        final String toIp = ip;
        final int toPort = port;
        final DatagramSocket s = socket;
        // After stop_UDP_Server, or before a socket exists, the message is dropped quietly;
        // execute on a shut-down executor would throw.
        if (s == null || sender.isShutdown()) return;
        sender.execute(new Runnable() {
            public void run() {
                try {
                    s.send(new DatagramPacket(data, data.length, InetAddress.getByName(toIp), toPort));
                } catch (IOException e) {
                    // no answer will come: MainActivity's timeout marks the link as faulty
                }
            }
        });
    }
}
