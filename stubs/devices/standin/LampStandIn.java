package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the Wi-Fi LED lamps (devices this machine lacks) that the app finds over UDP and controls.
 * It plays several lamps at once, each with its own MAC, name and loopback address (port 7200), following
 * ../shared/PROTOCOL.md, which was made from the app's own code.
 *
 * On Linux all of 127/8 is local: each lamp binds its own UDP socket to its address:7200 and replies from it (so
 * the app sees that address as the source) to the asker's address, port 7100. One more socket, bound to
 * 127.255.255.255:7200 (or, failing that, the wildcard address) with SO_REUSEADDR, takes the app's search, which
 * goes to the broadcast address of the phone's Wi-Fi (127.0.0.1/255.0.0.0 gives 127.255.255.255); every lamp
 * that answers searches replies to it. State lives in {@link Lamp}; the reply rules in {@link Replies}; the
 * firmware upload over TCP in {@link Firmware}.
 *
 * Run alone: {@code java -cp <classes> standin.LampStandIn} (prints the lamps and their addresses).
 */
public final class LampStandIn implements AutoCloseable {
    public static final int LAMP_PORT = 7200, APP_PORT = 7100;
    public static final String SEARCH_ADDRESS = "127.255.255.255";

    private final List<Lamp> lamps;
    private final Map<Lamp, DatagramSocket> sockets = new LinkedHashMap<>();
    private DatagramSocket searchSocket;
    /** Port the replies go to on the asker's address. */
    public volatile int appPort = APP_PORT;
    /** Print every request and reply on stderr. */
    public volatile boolean verbose;
    /** Frames dropped for a bad length or checksum. */
    public volatile int invalidFrames;
    private volatile boolean closed;

    /** Binds every lamp's socket and the search socket, and starts answering. */
    public LampStandIn(List<Lamp> lamps) throws IOException {
        this.lamps = List.copyOf(lamps);
        DatagramSocket search = null;
        try {
            search = bindSearch();
            // Lamp sockets share the port with the search socket only if that one had to take the wildcard
            // address; otherwise a second stand-in left open fails here instead of splitting the traffic.
            boolean share = search.getLocalAddress().isAnyLocalAddress();
            for (Lamp l : this.lamps) sockets.put(l, bind(l.address, share));
        } catch (IOException e) {
            searchSocket = search;
            close();
            throw e;
        }
        searchSocket = search;
        for (Map.Entry<Lamp, DatagramSocket> e : sockets.entrySet()) start(e.getValue(), e.getKey());
        start(searchSocket, null);
    }

    /** The default set: two ceiling lamps, a plant lamp and a repeater with a ceiling and a plant sub-lamp. */
    public static List<Lamp> defaultLamps() {
        return List.of(
                Lamp.ceilingLamp("Ceiling 1", "127.0.0.11", "02:52:52:00:00:11"),
                Lamp.ceilingLamp("Ceiling 2", "127.0.0.12", "02:52:52:00:00:12"),
                Lamp.plantLamp("Plant 1", "127.0.0.13", "02:52:52:00:00:13", 3),
                Lamp.repeater("Repeater 1", "127.0.0.14", "02:52:52:00:00:14",
                        new Lamp.CeilingSub(1, "Repeater Ceiling"), new Lamp.PlantSub(2, "Repeater Plant", 4)));
    }

    public static LampStandIn startDefault() throws IOException {
        return new LampStandIn(defaultLamps());
    }

    public List<Lamp> lamps() { return lamps; }

    /** The lamp with this name (current or factory name), or null. */
    public Lamp lamp(String name) {
        for (Lamp l : lamps) if (name.equals(l.name) || name.equals(l.factoryName)) return l;
        return null;
    }

    /** The lamp bound to this address, or null. */
    public Lamp lampAt(String address) {
        for (Lamp l : lamps) if (l.address.equals(address)) return l;
        return null;
    }

    /** Makes a lamp stop (false) or resume (true) answering searches, so that the app loses or finds it. */
    public void setAnswersSearch(String name, boolean answers) {
        Lamp l = lamp(name);
        if (l == null) throw new IllegalArgumentException("no lamp named " + name);
        l.setAnswersSearch(answers);
    }

    @Override
    public void close() {
        closed = true;
        for (Map.Entry<Lamp, DatagramSocket> e : sockets.entrySet()) {
            e.getValue().close();
            e.getKey().firmware.close();
        }
        if (searchSocket != null) searchSocket.close();
    }

    private static DatagramSocket bind(String address, boolean reuse) throws IOException {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(reuse);
        s.bind(new InetSocketAddress(InetAddress.getByName(address), LAMP_PORT));
        return s;
    }

    /** 127.255.255.255:7200 takes only the broadcasts; the wildcard address is the fallback. */
    private static DatagramSocket bindSearch() throws IOException {
        try {
            return bind(SEARCH_ADDRESS, true);
        } catch (SocketException e) {
            return bind("0.0.0.0", true);
        }
    }

    private void start(DatagramSocket s, Lamp lamp) {
        Thread t = new Thread(() -> listen(s, lamp), "standin-" + (lamp == null ? "search" : lamp.address));
        t.setDaemon(true);
        t.start();
    }

    /** Receives on one socket; lamp is null for the search socket. */
    private void listen(DatagramSocket s, Lamp lamp) {
        byte[] buf = new byte[2048];
        while (!closed && !s.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                s.receive(p);
            } catch (IOException e) {
                if (!closed) System.err.println("standin: receive: " + e);
                continue;
            }
            byte[] q = java.util.Arrays.copyOf(p.getData(), p.getLength());
            if (!Replies.valid(q)) {
                invalidFrames++;
                log("dropped invalid frame from %s: %s", p.getAddress(), hex(q));
                continue;
            }
            boolean search = q[8] == 0;
            if (lamp != null) answer(lamp, q, p.getAddress(), search);
            else if (search) for (Lamp l : lamps) answer(l, q, p.getAddress(), true);
        }
    }

    private void answer(Lamp lamp, byte[] q, InetAddress from, boolean search) {
        if (lamp.silent || (search && !lamp.answersSearch)) return;
        lamp.requests.add(q);
        byte[] r = Replies.reply(lamp, q);
        log("%s <- %s: %s", lamp.name, from.getHostAddress(), hex(q));
        log("%s -> %s", lamp.name, r == null ? "(no reply)" : hex(r));
        if (r == null) return;
        try {
            sockets.get(lamp).send(new DatagramPacket(r, r.length, from, appPort));
        } catch (IOException e) {
            if (!closed) System.err.println("standin: send: " + e);
        }
    }

    private void log(String format, Object... args) {
        if (verbose) System.err.println("standin: " + String.format(format, args));
    }

    static String hex(byte[] b) { return HexFormat.ofDelimiter(" ").formatHex(b); }

    public static void main(String[] args) throws Exception {
        LampStandIn s = startDefault();
        s.verbose = args.length > 0 && args[0].equals("-v");
        System.out.println("Lamp stand-in: search on " + s.searchSocket.getLocalSocketAddress() + ", replies to port "
                + APP_PORT + ", firmware TCP on <lamp address>:" + Firmware.PORT);
        for (Lamp l : s.lamps) {
            System.out.println("  " + l);
            for (Lamp.Sub sub : l.subs) System.out.println("      sub " + sub.id + " type " + sub.type + " \"" + sub.name + "\"");
        }
        System.out.println("(-v prints every frame; Ctrl-C stops)");
        Runtime.getRuntime().addShutdownHook(new Thread(s::close));
        Thread.currentThread().join();
    }
}
