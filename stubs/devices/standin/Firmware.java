package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A stand-in lamp's firmware receiver (UpgradeMcuActivity's other end). A 0x07 start request opens a TCP
 * listener on the lamp's address, port 10000 (state 1). Each chunk is
 * [0..1] payload length + 8, [2] 0, [3..4] chunk number from 1, [5..6] chunk count, [7..8] payload length,
 * payload, 0xAA (big-endian), and is acknowledged with 10 bytes whose [2] is 1 (0 = refused, the app retries).
 * 0x07 status requests then report 2 while chunks are missing, and the states of {@link #afterTransfer}
 * one per request (staying on the last) once all came.
 */
public class Firmware {
    public static final int PORT = 10000;
    public static final int READY = 1, TRANSFER = 2, MCU_OK = 25, FAILED = 27;

    /** The bytes received so far, in order (reset when chunk 1 arrives). */
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /** The last chunk accepted (0 = none) and the chunk count the app announced. */
    public volatile int chunk, chunkCount;
    /** Status replies after a complete transfer, one per status request. */
    public volatile int[] afterTransfer = {3, 4, 5, 6, MCU_OK};
    /** How many of the next chunks to refuse (ack [2] = 0), to test the app's retries. */
    public volatile int refuseNext;
    public volatile int connections;
    /** Whether a start request came (status requests before one answer FAILED). */
    public volatile boolean started;

    private final Lamp lamp;
    private ServerSocket server;
    private int step;
    private volatile boolean connected;

    Firmware(Lamp lamp) { this.lamp = lamp; }

    public synchronized byte[] bytes() { return received.toByteArray(); }

    public synchronized boolean complete() { return chunkCount > 0 && chunk == chunkCount; }

    /** The state a 0x07 request gets: kind 0 = start (listen on port), otherwise status. */
    synchronized int request(int kind, int port) {
        if (kind == 0) {
            try {
                if (server == null || server.isClosed() || server.getLocalPort() != port) listen(port);
            } catch (IOException e) {
                System.err.println("standin: cannot listen on " + lamp.address + ":" + port + ": " + e);
                return FAILED;
            }
            if (!connected) chunk = chunkCount = 0;   // a new upgrade, unless this is a resend mid-transfer
            started = true;
            step = 0;
            return READY;
        }
        if (!started) return FAILED;
        if (!complete()) return TRANSFER;
        int[] states = afterTransfer;
        return states[Math.min(step++, states.length - 1)];
    }

    private void listen(int port) throws IOException {
        close();
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByName(lamp.address), port));
        server = s;
        Thread t = new Thread(() -> acceptLoop(s), "standin-fw-" + lamp.address);
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop(ServerSocket s) {
        while (!s.isClosed()) {
            try (Socket c = s.accept()) {
                connections++;
                connected = true;
                serve(new DataInputStream(c.getInputStream()), c.getOutputStream());
            } catch (IOException e) {
                if (!s.isClosed()) System.err.println("standin: firmware connection: " + e);
            } finally {
                connected = false;
            }
        }
    }

    private void serve(DataInputStream in, OutputStream out) throws IOException {
        while (true) {
            int len;
            try {
                len = in.readUnsignedShort();
            } catch (EOFException e) {
                return;
            }
            byte[] f = new byte[len];
            in.readFully(f);
            int no = u16(f, 1), total = u16(f, 3), n = u16(f, 5);
            boolean ok = len >= 8 && n == len - 8 && (f[len - 1] & 0xff) == 0xAA && no >= 1 && no <= total;
            if (ok && refuseNext > 0) {
                refuseNext--;
                ok = false;
            }
            if (ok) ok = accept(no, total, f, n);
            out.write(new byte[] {0, 8, (byte) (ok ? 1 : 0), (byte) (no >> 8), (byte) no,
                    (byte) (total >> 8), (byte) total, 0, 0, (byte) 0xAA});
            out.flush();
        }
    }

    private synchronized boolean accept(int no, int total, byte[] f, int n) {
        if (no == 1) {
            received.reset();
            chunk = 0;
            chunkCount = total;
        }
        if (no == chunk) return true;              // a resend of the chunk just taken
        if (no != chunk + 1) return false;         // out of order
        received.write(f, 7, n);
        chunk = no;
        chunkCount = total;
        return true;
    }

    private static int u16(byte[] b, int i) { return i + 1 < b.length ? ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff) : 0; }

    synchronized void close() {
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        server = null;
    }
}
