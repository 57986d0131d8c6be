/*
 * Checks and answers lamp request frames: valid accepts a frame only when its length is byte [0]
 * plus 1 and its last byte is the XOR of the bytes before it plus 1, so XOR 0x12 gives 0x13. reply
 * holds the lamp's lock while payload picks a handler by the id byte at [8]: ids up to 0x07 go to
 * common, 0x81 to 0x87 to ceiling, and 0x91 to 0x99 to plant. Byte [9] set to 1 marks a write,
 * which changes the lamp's state before the reply is built. For 0x81 and 0x91, byte [9] holds the
 * sub id and the request never writes. frame then wraps the payload with the lamp's MAC, the
 * request's pid and id, and a new checksum. A null payload, from an unknown id, an unknown sub or
 * a bad argument, means no reply at all. Req reads bytes past the end of the frame as 0, and Out
 * writes only the low byte of each int.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.Lamp.CeilingSub;
import standin.Lamp.PlantSub;
import standin.Lamp.Point;
import standin.Lamp.Sub;

/**
 * The lamp side of the protocol in ../shared/PROTOCOL.md: checks a request frame, changes the lamp's state
 * and builds the reply frame. Reply payloads start at [9], at the offsets UDPServer.HandleMsg reads.
 */
final class Replies {
    private Replies() {}

    /** A request frame is [0]+1 bytes long and ends with (XOR of the bytes before it) + 1. */
    static boolean valid(byte[] q) {
        return q.length >= 9 && q.length == (q[0] & 0xff) + 1 && q[q.length - 1] == checksum(q, q.length - 1);
    }

    static byte checksum(byte[] b, int n) {
        byte x = 0;
        for (int i = 0; i < n; i++) x ^= b[i];
        return (byte) (x + 1);
    }

    /** The one place a reply is built: [0] length-1, [1..6] lamp MAC, [7] pid, [8] id, payload, checksum. */
    static byte[] frame(byte[] mac, byte pid, byte id, byte[] payload) {
        int n = Math.max(10, 9 + payload.length + 1);
        if (n > 255) throw new IllegalStateException("reply too long: " + n);
        byte[] f = new byte[n];
        f[0] = (byte) (n - 1);
        System.arraycopy(mac, 0, f, 1, 6);
        f[7] = pid;
        f[8] = id;
        System.arraycopy(payload, 0, f, 9, payload.length);
        f[n - 1] = checksum(f, n - 1);
        return f;
    }

    /** The whole reply to a valid request, or null when the lamp stays silent. */
    static byte[] reply(Lamp lamp, byte[] q) {
        byte[] payload;
        synchronized (lamp) {
            payload = payload(lamp, new Req(q));
        }
        return payload == null ? null : frame(lamp.mac, q[7], q[8], payload);
    }

    private static byte[] payload(Lamp lamp, Req q) {
        int id = q.u(8);
        if (id <= 0x07) return common(lamp, q, id);
        if (id >= 0x81 && id <= 0x87) return ceiling(lamp, q, id);
        if (id >= 0x91 && id <= 0x99) return plant(lamp, q, id);
        return null;
    }

    private static byte[] common(Lamp lamp, Req q, int id) {
        Out o = new Out();
        boolean write = q.u(9) == 1;
        switch (id) {
            case 0x00 -> {
                if (q.u(9) != 1) return null;
                o.put(2, lamp.subs.size(), lamp.type);
            }
            case 0x01 -> {
                if (write) lamp.name = q.text(11, Math.min(q.u(10), 16));
                byte[] n = bytes(lamp.name);
                o.put(write ? 1 : 0, n.length).put(n);
            }
            case 0x02 -> {
                Sub s = lamp.sub(q.u(10));
                if (s == null) return null;
                if (write) s.name = q.text(12, Math.min(q.u(11), 16));
                byte[] n = bytes(s.name);
                o.put(write ? 1 : 0, s.id, n.length).put(n);
            }
            case 0x03 -> {
                o.put(lamp.subs.size());
                for (Sub s : lamp.subs) {
                    byte[] n = bytes(s.name);
                    o.put(s.id, s.type, Math.min(n.length, 16)).fixed(n, 16);
                }
            }
            case 0x04 -> {
                Lamp.Wifi w = q.u(10) == 0 ? lamp.router : q.u(10) == 2 ? lamp.ap : null;
                if (w == null) return null;
                if (write) w.set(q.u(11) != 0, q.text(13, Math.min(q.u(12), 33)), q.text(47, Math.min(q.u(46), 17)),
                        q.u(64), q.u(65), q.u(66));
                byte[] ssid = bytes(w.ssid), key = bytes(w.key);
                o.put(write ? 1 : 0, w.mode, w.enabled ? 1 : 0, Math.min(ssid.length, 33)).fixed(ssid, 33);
                o.put(Math.min(key.length, 17)).fixed(key, 17).put(w.auth, w.crypt, w.channel);
            }
            case 0x05 -> {
                lamp.restarts++;
                for (Sub s : lamp.subs)
                    if (s instanceof CeilingSub c && c.powerUpMode != 2) c.on = c.powerUpMode == 1;
            }
            case 0x06 -> {
                lamp.resets++;
                lamp.restoreDefaults();
            }
            case 0x07 -> {
                int port = (q.u(11) << 8) | q.u(12);
                o.put(0, lamp.firmware.request(q.u(10), port == 0 ? Firmware.PORT : port), port >> 8, port);
            }
            default -> { return null; }
        }
        return o.toByteArray();
    }

    private static byte[] ceiling(Lamp lamp, Req q, int id) {
        int subId = id == 0x81 ? q.u(9) : q.u(10);
        CeilingSub c = lamp.ceiling(subId);
        if (c == null) return null;
        boolean write = id != 0x81 && q.u(9) == 1;
        Out o = new Out();
        switch (id) {
            case 0x81 -> o.put(subId, c.powerUpMode, c.on ? 1 : 0, c.dim / 100, c.dim % 100, c.colour / 100, c.colour % 100);
            case 0x82 -> {
                if (write) c.on = q.u(11) != 0;
                o.put(write ? 1 : 0, subId, c.on ? 1 : 0);
            }
            case 0x83 -> {
                if (write) {
                    c.dim = Math.min(10000, q.u(11) * 100 + q.u(12) % 100);
                    c.colour = Math.min(10000, q.u(13) * 100 + q.u(14) % 100);
                }
                o.put(write ? 1 : 0, subId, c.dim / 100, c.dim % 100, c.colour / 100, c.colour % 100);
            }
            case 0x84 -> {
                if (write) c.powerUpMode = q.u(11);
                o.put(write ? 1 : 0, subId, c.powerUpMode);
            }
            case 0x86 -> {
                if (write) {
                    c.timers.clear();
                    for (int i = 0, k = Math.min(q.u(11), 5); i < k; i++) {
                        int at = 12 + 4 * i, bits = q.u(at + 3);
                        c.timers.add(new Lamp.Timer(q.u(at), q.u(at + 1), bits & 0x7f, (bits & 0x80) != 0));
                    }
                }
                int k = Math.min(c.timers.size(), 5);
                o.put(write ? 1 : 0, subId, k);
                for (Lamp.Timer t : c.timers.subList(0, k)) o.put(t.hour, t.minute, 0, (t.repeat & 0x7f) | (t.on ? 0x80 : 0));
            }
            case 0x87 -> clock(c, q, write, o.put(write ? 1 : 0, subId));
            default -> { return null; }
        }
        return o.toByteArray();
    }

    private static byte[] plant(Lamp lamp, Req q, int id) {
        int subId = id == 0x91 ? q.u(9) : q.u(10);
        PlantSub p = lamp.plant(subId);
        if (p == null) return null;
        boolean write = id != 0x91 && q.u(9) == 1;
        Out o = new Out();
        switch (id) {
            case 0x91 -> {
                float t = Math.abs(p.temperature);
                int deg = Math.min((int) t, 127), sixteenths = Math.min(Math.round((t - (int) t) * 16), 15);
                o.put(subId, p.mode, p.modeBits(), deg | (p.temperature < 0 ? 0x80 : 0), sixteenths, 0, 0, 0, 0, 0);
                o.put(p.clock.hour, p.clock.minute, p.clock.second, p.fan, p.brightState, p.on ? 1 : 0, p.channels);
                for (int v : p.current) o.put(v);
            }
            case 0x92 -> program(p.defaultProgram, o.put(0, subId, p.channels));
            case 0x93 -> {
                if (write) {
                    p.customEnabled = q.u(12) != 0;
                    p.customProgram = readProgram(q, q.u(11), p.channels);
                }
                program(p.customProgram, o.put(write ? 1 : 0, subId, p.channels, p.customEnabled ? 1 : 0));
            }
            case 0x94, 0x95 -> {
                Lamp.Effect e = id == 0x94 ? p.light : p.cloudy;
                if (write) {
                    e.enabled = q.u(11) != 0;
                    e.frequency = q.u(12);
                    e.startHour = q.u(13); e.startMinute = q.u(14); e.endHour = q.u(15); e.endMinute = q.u(16);
                    for (int c = 0; c < Math.min(q.u(17), p.channels); c++) e.percent[c] = q.u(18 + c);
                }
                o.put(write ? 1 : 0, subId, e.enabled ? 1 : 0, e.frequency, e.startHour, e.startMinute, e.endHour,
                        e.endMinute, p.channels);
                for (int v : e.percent) o.put(v);
            }
            case 0x96 -> {
                if (write) {
                    p.mode = q.u(11);
                    p.setModeBits(q.u(12));
                }
                o.put(write ? 1 : 0, subId, p.mode, p.modeBits());
            }
            case 0x97 -> {
                if (write) p.on = q.u(11) != 0;
                o.put(write ? 1 : 0, subId, p.on ? 1 : 0);
            }
            case 0x98 -> clock(p, q, write, o.put(write ? 1 : 0, subId));
            case 0x99 -> {
                if (write) {
                    p.fanOn = q.u(11); p.fanOff = q.u(12); p.dimOn = q.u(13); p.dimOff = q.u(14);
                }
                o.put(write ? 1 : 0, subId, p.fanOn, p.fanOff, p.dimOn, p.dimOff);
            }
            default -> { return null; }
        }
        return o.toByteArray();
    }

    /** 0x87 / 0x98: [11..12] year, [13] month, [14] day, [15] weekday, [16..18] h m s, in request and reply. */
    private static void clock(Sub s, Req q, boolean write, Out o) {
        Lamp.Clock k = s.clock;
        if (write) {
            k.year = (q.u(11) << 8) | q.u(12);
            k.month = q.u(13); k.day = q.u(14); k.weekday = q.u(15);
            k.hour = q.u(16); k.minute = q.u(17); k.second = q.u(18);
        }
        o.put(k.year >> 8, k.year, k.month, k.day, k.weekday, k.hour, k.minute, k.second);
    }

    /** Per channel: point count k, then k x (hour, minute, %). At most 16 points a channel are kept. */
    private static void program(List<List<Point>> prog, Out o) {
        for (List<Point> ch : prog) {
            o.put(Math.min(ch.size(), 16));
            for (Point pt : ch.subList(0, Math.min(ch.size(), 16))) o.put(pt.hour, pt.minute, pt.percent);
        }
    }

    private static List<List<Point>> readProgram(Req q, int sentChannels, int channels) {
        List<List<Point>> prog = new ArrayList<>();
        int at = 13;
        for (int c = 0; c < Math.max(sentChannels, channels); c++) {
            List<Point> ch = new ArrayList<>();
            int k = c < sentChannels ? q.u(at++) : 0;
            for (int j = 0; j < k; j++, at += 3) ch.add(new Point(q.u(at), q.u(at + 1), q.u(at + 2)));
            if (c < channels) prog.add(ch);
        }
        return prog;
    }

    private static byte[] bytes(String s) { return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8); }

    /** A request frame; bytes past its end read as 0. */
    private record Req(byte[] d) {
        int u(int i) { return i < d.length ? d[i] & 0xff : 0; }

        /** n bytes from index at, cut at the first zero byte. */
        String text(int at, int n) {
            int len = 0;
            while (len < n && u(at + len) != 0) len++;
            return new String(d, Math.min(at, d.length), Math.max(0, Math.min(len, d.length - at)), StandardCharsets.UTF_8);
        }
    }

    /** A reply payload being written; ints are written as their low byte. */
    private static final class Out extends ByteArrayOutputStream {
        Out put(int... values) {
            for (int v : values) write(v);
            return this;
        }

        Out put(byte[] b) {
            write(b, 0, b.length);
            return this;
        }

        Out fixed(byte[] b, int n) {
            for (int i = 0; i < n; i++) write(i < b.length ? b[i] : 0);
            return this;
        }
    }
}
