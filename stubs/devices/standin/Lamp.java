package standin;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The in-memory state of one stand-in Wi-Fi lamp (see {@link LampStandIn}): identity, name, Wi-Fi settings,
 * sub-lamps with their light state, and the firmware receiver. Fields are public so that tests can read and set
 * them; the stand-in changes them under {@code synchronized (lamp)}.
 */
public class Lamp {
    public static final int REPEATER = 0, PLANT = 1, SPOT = 2, CEILING = 3;

    public final String factoryName;
    public final String address;          // loopback address the lamp's socket is bound to, port 7200
    public final byte[] mac;              // 6 bytes, the lamp's identity in the app
    public final int type;                // device type in the search reply
    public final List<Sub> subs;
    public volatile String name;
    public final Wifi router = new Wifi(0), ap = new Wifi(2);
    /** false: the lamp ignores searches (the app drops it after a few scans) but still answers commands. */
    public volatile boolean answersSearch = true;
    /** true: the lamp answers nothing at all. */
    public volatile boolean silent;
    public volatile int restarts, resets;
    public final Firmware firmware = new Firmware(this);
    /** Every valid frame addressed to this lamp (searches included), as received. */
    public final List<byte[]> requests = Collections.synchronizedList(new ArrayList<>());

    public Lamp(String name, String address, String mac, int type, Sub... subs) {
        this.factoryName = name;
        this.address = address;
        this.mac = parseMac(mac);
        this.type = type;
        this.subs = List.of(subs);
        restoreDefaults();
    }

    public static Lamp ceilingLamp(String name, String address, String mac) {
        return new Lamp(name, address, mac, CEILING, new CeilingSub(0, name));
    }

    public static Lamp plantLamp(String name, String address, String mac, int channels) {
        return new Lamp(name, address, mac, PLANT, new PlantSub(0, name, channels));
    }

    public static Lamp repeater(String name, String address, String mac, Sub... subs) {
        return new Lamp(name, address, mac, REPEATER, subs);
    }

    /** What a factory reset (0x06) does: name, Wi-Fi and every sub-lamp back to their first values. */
    public synchronized void restoreDefaults() {
        name = factoryName;
        router.set(true, "HomeWiFi", "12345678", 0, 0, 0);
        ap.set(true, String.format("LED_%02X%02X", mac[4], mac[5]), "", 0, 0, 6);
        for (Sub s : subs) s.restoreDefaults();
    }

    public void setAnswersSearch(boolean answers) { answersSearch = answers; }

    public Sub sub(int id) {
        for (Sub s : subs) if (s.id == id) return s;
        return null;
    }

    public CeilingSub ceiling(int id) { return sub(id) instanceof CeilingSub c ? c : null; }

    public PlantSub plant(int id) { return sub(id) instanceof PlantSub p ? p : null; }

    public String macText() {
        StringBuilder b = new StringBuilder();
        for (byte x : mac) b.append(b.length() > 0 ? ":" : "").append(String.format("%02X", x));
        return b.toString();
    }

    @Override
    public String toString() {
        return String.format("%-16s type %d  %s:%d  MAC %s", name, type, address, LampStandIn.LAMP_PORT, macText());
    }

    static byte[] parseMac(String text) {
        String[] parts = text.split(":");
        if (parts.length != 6) throw new IllegalArgumentException("MAC needs 6 bytes: " + text);
        byte[] m = new byte[6];
        for (int i = 0; i < 6; i++) m[i] = (byte) Integer.parseInt(parts[i], 16);
        return m;
    }

    /** A sub-lamp: the part the light commands address by its id. */
    public abstract static class Sub {
        public final int id, type;
        public final String factoryName;
        public volatile String name;
        public final Clock clock = new Clock();

        Sub(int id, int type, String name) {
            this.id = id;
            this.type = type;
            this.factoryName = name;
        }

        void restoreDefaults() {
            name = factoryName;
            clock.setNow();
        }
    }

    /** The lamp's clock, kept as the app wrote it (0x87 sends month 1-12, 0x98 sends Time.month 0-11); it does not run. */
    public static class Clock {
        public int year, month, day, weekday, hour, minute, second;

        public void setNow() {
            LocalDateTime t = LocalDateTime.now();
            year = t.getYear(); month = t.getMonthValue(); day = t.getDayOfMonth();
            weekday = t.getDayOfWeek().getValue() % 7; hour = t.getHour(); minute = t.getMinute(); second = t.getSecond();
        }
    }

    public static class CeilingSub extends Sub {
        public int powerUpMode;               // 0 off, 1 on, 2 last state
        public boolean on;
        public int dim, colour;               // hundredths of a percent, 0..10000
        public final List<Timer> timers = new ArrayList<>();

        public CeilingSub(int id, String name) { super(id, CEILING, name); }

        @Override
        void restoreDefaults() {
            super.restoreDefaults();
            powerUpMode = 2; on = true; dim = 8000; colour = 5000;
            timers.clear();
        }
    }

    /** A ceiling-lamp timer: the repeat bits 0-6 are weekdays; on = switch on at that time, else off. */
    public static class Timer {
        public int hour, minute, repeat;
        public boolean on;

        public Timer(int hour, int minute, int repeat, boolean on) {
            this.hour = hour; this.minute = minute; this.repeat = repeat; this.on = on;
        }
    }

    public static class PlantSub extends Sub {
        public final int channels;            // fixed, 1..4
        public int mode;
        public float temperature;             // degrees C, reported in sixteenths
        public int fan, brightState;          // fan 0/1, brightness state 0/1/2
        public boolean on;
        public int[] current;                 // % per channel
        public List<List<Point>> defaultProgram, customProgram;   // one list of points per channel
        public boolean customEnabled;
        public final Effect light = new Effect(), cloudy = new Effect();
        public int fanOn, fanOff, dimOn, dimOff;  // temperature thresholds, degrees C

        public PlantSub(int id, String name, int channels) {
            super(id, PLANT, name);
            if (channels < 1 || channels > 4) throw new IllegalArgumentException("channels 1..4");
            this.channels = channels;
        }

        /** The mode bits of 0x91/0x96: 1 custom, 2 light, 4 cloudy. */
        public int modeBits() {
            return (customEnabled ? 1 : 0) | (light.enabled ? 2 : 0) | (cloudy.enabled ? 4 : 0);
        }

        public void setModeBits(int bits) {
            customEnabled = (bits & 1) != 0; light.enabled = (bits & 2) != 0; cloudy.enabled = (bits & 4) != 0;
        }

        @Override
        void restoreDefaults() {
            super.restoreDefaults();
            mode = 0; temperature = 25.5f; fan = 0; brightState = 0; on = true;
            current = new int[channels];
            defaultProgram = new ArrayList<>();
            customProgram = new ArrayList<>();
            for (int c = 0; c < channels; c++) {
                current[c] = 50 + 10 * c;
                defaultProgram.add(new ArrayList<>(List.of(new Point(6, 0, 0), new Point(8, 0, 60 + 10 * c),
                        new Point(18, 0, 60 + 10 * c), new Point(20, 0, 0))));
                customProgram.add(new ArrayList<>(List.of(new Point(7, 30, 50), new Point(19, 30, 0))));
            }
            customEnabled = false;
            light.set(false, 3, 12, 0, 13, 0, channels, 100);
            cloudy.set(false, 2, 14, 0, 15, 0, channels, 30);
            fanOn = 40; fanOff = 35; dimOn = 50; dimOff = 45;
        }
    }

    /** One point of a plant program: at hour:minute the channel goes to percent. */
    public static class Point {
        public int hour, minute, percent;

        public Point(int hour, int minute, int percent) { this.hour = hour; this.minute = minute; this.percent = percent; }

        @Override
        public String toString() { return String.format("%02d:%02d=%d%%", hour, minute, percent); }
    }

    /** The plant lamp's light (0x94) or cloudy (0x95) effect. */
    public static class Effect {
        public boolean enabled;
        public int frequency, startHour, startMinute, endHour, endMinute;
        public int[] percent;

        void set(boolean enabled, int frequency, int sh, int sm, int eh, int em, int channels, int pct) {
            this.enabled = enabled; this.frequency = frequency;
            startHour = sh; startMinute = sm; endHour = eh; endMinute = em;
            percent = new int[channels];
            java.util.Arrays.fill(percent, pct);
        }
    }

    /** Wi-Fi settings for mode 0 (router the lamp joins) or mode 2 (the lamp's own access point). */
    public static class Wifi {
        public final int mode;
        public boolean enabled;
        public String ssid, key;
        public int auth, crypt, channel;

        Wifi(int mode) { this.mode = mode; }

        public void set(boolean enabled, String ssid, String key, int auth, int crypt, int channel) {
            this.enabled = enabled; this.ssid = ssid; this.key = key;
            this.auth = auth; this.crypt = crypt; this.channel = channel;
        }
    }
}
