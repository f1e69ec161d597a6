package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the SX-Bus adapter (a device on the layout network that these machines lack).
 * It listens on 127.0.0.1, keeps the state of the two SX buses (2 x 112 values), the track power
 * and the frames of non-SX locos, and answers the app's frames from that
 * state. Other clients (decoders, throttles) may write bus values with the same write frame.
 * Start: java stubs/SXBusAdapter.java [port]   (default 21105)
 */
public class SXBusAdapter {

    public final int[][] bus = new int[2][112];
    public volatile boolean trackOn = true;
    // loco frames by command, address byte 1 and address byte 2 without the F0 bit 0x02
    public final Map<String, int[]> locos = new HashMap<>();
    public boolean print = false;

    final DatagramSocket socket;

    public SXBusAdapter(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public int port() {
        return socket.getLocalPort();
    }

    public SXBusAdapter start() {
        Thread t = new Thread(this::serve, "sx-adapter");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() {
        socket.close();
    }

    void serve() {
        byte[] buf = new byte[1024];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                int[] f = new int[p.getLength()];
                for (int i = 0; i < f.length; i++) f[i] = buf[i] & 0xFF;
                log("<- ", f);
                int[] reply = answer(f);
                if (reply != null) send(reply, p.getSocketAddress());
            } catch (IOException e) {
                return;
            }
        }
    }

    void send(int[] f, SocketAddress to) throws IOException {
        byte[] b = new byte[f.length];
        for (int i = 0; i < f.length; i++) b[i] = (byte) f[i];
        socket.send(new DatagramPacket(b, b.length, to));
        log("-> ", f);
    }

    synchronized int[] answer(int[] f) {
        if (f.length >= 6 && f[1] == 0x55) {
            switch (f[2]) {
                case 0x22:
                    return sx(0x22, 1, 0, 0);
                case 0x03: {
                    int[] all = new int[224];
                    for (int i = 0; i < 224; i++) all[i] = bus[i / 112][i % 112];
                    return sx(0x03, all);
                }
                case 0x81:
                    if (f[3] > 1 || f[4] > 111) return null;
                    bus[f[3]][f[4]] = f[5];
                    // fall through: the answer is the stored value
                case 0x01:
                    if (f[3] > 1 || f[4] > 111) return null;
                    return sx(0x01, f[3], f[4], bus[f[3]][f[4]]);
                case 0xA5:
                    return sx(0x25, 0, 0, bus[0][110], 0, 0, 0, 0, 0);
                case 0x94:
                case 0x14: {
                    if (f.length < 11) return null;
                    String key = f[3] + "/" + f[4] + "/" + (f[5] & ~0x02);
                    if (f[2] == 0x94) locos.put(key, new int[]{f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10]});
                    int[] l = locos.get(key);
                    return sx(0x14, l != null ? l : new int[]{f[3], f[4], f[5], 0, 0, 0, 0, 0});
                }
            }
        } else if (f.length >= 7 && f[1] == 0x00 && f[2] == 0x40 && f[4] == 0x21) {
            switch (f[5]) {
                case 0x24: {
                    int ss = trackOn ? 0 : 0x02;
                    return new int[]{8, 0, 0x40, 0, 0x62, 0x22, ss, 0x62 ^ 0x22 ^ ss};
                }
                case 0x80:
                    trackOn = false;
                    return new int[]{7, 0, 0x40, 0, 0x61, 0x00, 0x61};
                case 0x81:
                    trackOn = true;
                    return new int[]{7, 0, 0x40, 0, 0x61, 0x01, 0x60};
            }
        }
        return null;    // hello and unknown frames need no answer
    }

    // SX frame: length, 0x54, status (bit 0 = track on), command, payload
    int[] sx(int cmd, int... payload) {
        int[] r = new int[4 + payload.length];
        r[0] = r.length;
        r[1] = 0x54;
        r[2] = trackOn ? 1 : 0;
        r[3] = cmd;
        System.arraycopy(payload, 0, r, 4, payload.length);
        return r;
    }

    void log(String dir, int[] f) {
        if (!print) return;
        StringBuilder s = new StringBuilder(dir);
        for (int b : f) s.append(String.format("%02X", b));
        System.out.println(s);
    }

    public static void main(String[] args) throws IOException {
        SXBusAdapter a = new SXBusAdapter(args.length > 0 ? Integer.parseInt(args[0]) : 21105);
        a.print = true;
        System.out.println("SX-Bus adapter stand-in on 127.0.0.1:" + a.port());
        a.serve();
    }
}
