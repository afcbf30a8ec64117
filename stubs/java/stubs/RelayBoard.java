/*
 * Stand-in for the relay board device and for the vendor server that passes its frames over MQTT.
 *
 * One simulated Board speaks the board's frame protocol: 'H' ':' addr cmd data check 'E' 'D', the
 * check being the low 8 bits of the sum of the bytes before it. A request's length follows from
 * its command (frame_len); replies are frame() (0x54 outputs, 0x41 inputs, 0x71 one output, ...)
 * or the 51-byte info frame (info()). It is reached three ways, all bound to 127.0.0.1
 * (or the address in the system property stub_host):
 * - TCP on lan_port ("the LAN board", local control by LocalTcp),
 * - UDP on lan_port (search: info request -> 51-byte info frame; bind -> echo, and from then on
 *   the bound id's topic id[10..19] maps to the LAN board),
 * - a minimal MQTT 3.1.1 relay on mqtt_port: the app connects as id[0..8]+"1"+id[10..19] and
 *   publishes frames at QoS 0 on topic id[10..19] without subscribing; each frame goes to the board of that
 *   topic (a fresh one per new topic) and every reply, also later ones such as delay-off, is
 *   published on that topic to each connection whose client id from char 10 on equals the topic.
 *
 * Run: java stubs/java/stubs/RelayBoard.java [outputs] [inputs]   (MQTT 1883, LAN 8899)
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class RelayBoard {
    static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "relay-delay-off");
        t.setDaemon(true);
        return t;
    });

    /** The board on the LAN port; bound cloud topics map to it too. */
    public final Board lan;
    private final int outputs, inputs;
    private final Map<String, Board> boards = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<Conn> conns = new CopyOnWriteArrayList<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private ServerSocket mqtt_server, lan_server;
    private DatagramSocket udp;
    private Thread[] loops;

    private RelayBoard(int outputs, int inputs) {
        this.outputs = outputs;
        this.inputs = inputs;
        lan = new Board(outputs, inputs);
    }

    public static RelayBoard start(int mqtt_port, int lan_port, int outputs, int inputs) throws IOException {
        RelayBoard rb = new RelayBoard(outputs, inputs);
        InetAddress lo = InetAddress.getByName(System.getProperty("stub_host", "127.0.0.1"));
        rb.mqtt_server = new ServerSocket(mqtt_port, 50, lo);
        rb.lan_server = new ServerSocket(lan_port, 50, lo);
        rb.udp = new DatagramSocket(new InetSocketAddress(lo, lan_port));
        rb.loops = new Thread[]{daemon(() -> rb.accept(rb.mqtt_server, true)),
                daemon(() -> rb.accept(rb.lan_server, false)), daemon(rb::udp_loop)};
        log("MQTT on " + lo.getHostAddress() + ":" + mqtt_port + ", LAN TCP+UDP on " + lo.getHostAddress() + ":" + lan_port
                + ", " + outputs + " outputs, " + inputs + " inputs");
        return rb;
    }

    public void stop() {
        try { mqtt_server.close(); } catch (IOException e) { }
        try { lan_server.close(); } catch (IOException e) { }
        udp.close();
        for (Socket s : sockets) {
            try { s.close(); } catch (IOException e) { }
        }
        // a socket closed while its thread waits in accept/receive lets go of its port once that thread leaves
        for (Thread t : loops) {
            try { t.join(1000); } catch (InterruptedException e) { }
        }
    }

    /** The board a cloud topic (id[10..19]) reaches, or null if nothing reached it yet. */
    public Board board(String topic) {
        return boards.get(topic);
    }

    public static void main(String[] args) throws Exception {
        int outputs = args.length > 0 ? Integer.parseInt(args[0]) : 8;
        int inputs = args.length > 1 ? Integer.parseInt(args[1]) : 8;
        start(1883, 8899, outputs, inputs);
        Thread.currentThread().join();
    }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    static void log(String s) {
        System.out.println("[RelayBoard] " + s);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length && i < 40; i++) sb.append(String.format("%02X ", b[i]));
        return sb.append(b.length > 40 ? "... (" + b.length + " bytes)" : "").toString().trim();
    }

    private void accept(ServerSocket server, boolean mqtt) {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                sockets.add(s);
                if (mqtt) {
                    Conn c = new Conn(s);
                    conns.add(c);
                    daemon(c);
                } else {
                    daemon(() -> lan_client(s));
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    // ---------------------------------------------------------------- LAN: TCP and UDP

    /** Cuts the byte stream into frames by their command's length, hands each to the LAN board. */
    private void lan_client(Socket s) {
        log("LAN client connected " + s.getRemoteSocketAddress());
        try (s) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            Consumer<byte[]> reply = r -> {
                synchronized (out) {
                    try { out.write(r); out.flush(); } catch (IOException e) { }
                }
            };
            byte[] buf = new byte[4096];
            int n = 0, k;
            while ((k = in.read(buf, n, buf.length - n)) > 0) {
                n += k;
                int off = 0;
                while (n - off >= 5) {
                    if (buf[off] != 'H' || buf[off + 1] != ':') { off++; continue; }
                    int len = frame_len(buf, off);
                    if (len > n - off) break;
                    if (buf[off + len - 2] == 'E' && buf[off + len - 1] == 'D') {
                        byte[] f = Arrays.copyOfRange(buf, off, off + len);
                        log("LAN <- " + hex(f));
                        lan.handle(f, reply);
                        off += len;
                    } else {
                        off++;
                    }
                }
                System.arraycopy(buf, off, buf, 0, n - off);
                n -= off;
            }
        } catch (IOException e) {
        } finally {
            sockets.remove(s);
        }
    }

    private void udp_loop() {
        byte[] buf = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                byte[] f = Arrays.copyOf(p.getData(), p.getLength());
                SocketAddress from = p.getSocketAddress();
                log("UDP <- " + hex(f) + " from " + from);
                if (f.length >= 34 && f[0] == 'H' && f[1] == ':' && (f[3] & 0xFF) == 'B') {
                    String topic = new String(f, 14, 10, StandardCharsets.US_ASCII);
                    boards.put(topic, lan);
                    log("bound " + new String(f, 4, 20, StandardCharsets.US_ASCII) + ": topic " + topic + " -> LAN board");
                }
                lan.handle(f, r -> {
                    try { udp.send(new DatagramPacket(r, r.length, from)); } catch (IOException e) { }
                });
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** Length of the frame starting at off, known from its command byte (as the app builds them). */
    static int frame_len(byte[] b, int off) {
        switch (b[off + 3] & 0xFF) {
            case 'p': return 10;                          // set output
            case 0x0F: case 0x11: return 12;              // firmware start, size
            case 'U': return 14;                          // info request
            case 'B': return 34;                          // bind: id(20) pw(8)
            case 0x12: case 0x13: return 1032;            // firmware packet
            case 0x82: return 8 + 14 * (b[off + 4] & 0xFF); // timer save
            default: return 15;                           // 0x53 0x52 0x57 0x81
        }
    }

    // ---------------------------------------------------------------- MQTT relay

    /** Publishes a board reply on topic to every connection of that device. */
    void publish_to(String topic, byte[] payload) {
        byte[] t = topic.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(t.length >> 8);
        body.write(t.length);
        body.writeBytes(t);
        body.writeBytes(payload);
        for (Conn c : conns) {
            if (c.client_id.length() > 10 && c.client_id.substring(10).equals(topic)) {
                c.send(0x30, body.toByteArray());
            }
        }
    }

    class Conn implements Runnable {
        final Socket s;
        volatile String client_id = "";

        Conn(Socket s) {
            this.s = s;
        }

        public void run() {
            try (s) {
                InputStream in = s.getInputStream();
                int h;
                while ((h = in.read()) >= 0) {
                    int len = 0, mul = 1, b;
                    do {
                        b = in.read();
                        if (b < 0) return;
                        len += (b & 0x7F) * mul;
                        mul *= 128;
                    } while ((b & 0x80) != 0);
                    byte[] body = in.readNBytes(len);
                    if (body.length < len) return;
                    DataInputStream d = new DataInputStream(new ByteArrayInputStream(body));
                    switch (h >> 4) {
                        case 1: // CONNECT
                            d.readUTF();           // protocol name
                            d.readByte();          // level
                            d.readByte();          // flags
                            d.readShort();         // keep alive
                            String id = d.readUTF();
                            for (Conn c : conns) {
                                if (c != this && c.client_id.equals(id)) {
                                    log("MQTT " + id + " connected again, dropping the older connection");
                                    c.close();
                                }
                            }
                            client_id = id;
                            log("MQTT connect " + id);
                            send(0x20, new byte[]{0, 0});
                            break;
                        case 3: // PUBLISH
                            String topic = d.readUTF();
                            byte[] payload = d.readAllBytes();
                            log("MQTT " + client_id + " -> " + topic + ": " + hex(payload));
                            boards.computeIfAbsent(topic, x -> new Board(outputs, inputs))
                                    .handle(payload, r -> publish_to(topic, r));
                            break;
                        case 12: // PINGREQ
                            send(0xD0, new byte[0]);
                            break;
                        case 14: // DISCONNECT
                            return;
                        default:
                            break;
                    }
                }
            } catch (IOException e) {
            } finally {
                conns.remove(this);
                sockets.remove(s);
                log("MQTT disconnect " + client_id);
            }
        }

        synchronized void send(int header, byte[] body) {
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            p.write(header);
            int len = body.length;
            do {
                int b = len % 128;
                len /= 128;
                p.write(len > 0 ? b | 0x80 : b);
            } while (len > 0);
            p.writeBytes(body);
            try {
                OutputStream out = s.getOutputStream();
                out.write(p.toByteArray());
                out.flush();
            } catch (IOException e) {
            }
        }

        void close() {
            conns.remove(this);
            try { s.close(); } catch (IOException e) { }
        }
    }

    // ---------------------------------------------------------------- the board

    /** Simulated relay board: output and input states, timers, delay-off, firmware receive. */
    public static class Board {
        private static int count = 0;
        /** Output states (1 on, 0 off), output 1 first. */
        public final byte[] out;
        /** Input states, a fixed pattern: odd-numbered inputs on, even ones off. */
        public final byte[] in;
        final byte[] mac;
        final String model;
        final String version = "V1.0";
        /** Timer table as the app saves it: count, then 14 bytes per timer. */
        byte[] timers;
        final ScheduledFuture<?>[] delay_off;
        int fw_size, fw_next, fw_got;

        Board(int outputs, int inputs) {
            out = new byte[outputs];
            in = new byte[inputs];
            for (int i = 0; i < inputs; i++) in[i] = (byte) ((i + 1) & 1);
            int n;
            synchronized (Board.class) { n = ++count; }
            mac = new byte[]{0x02, 0x12, 0x34, 0x00, (byte) (n >> 8), (byte) n};
            model = String.format("RLY%02d-%02d", outputs % 100, inputs % 100);
            // 8 timer slots, all disabled at 0:00 with no action and no repeat days
            timers = new byte[1 + 8 * 14];
            timers[0] = 8;
            delay_off = new ScheduledFuture<?>[outputs];
        }

        /** Handles one frame; each reply frame goes to reply (delay-off replies later, from the timer thread). */
        synchronized void handle(byte[] f, Consumer<byte[]> reply) {
            if (f.length < 10 || f[0] != 'H' || f[1] != ':' || f.length < frame_len(f, 0)) return;
            int cmd = f[3] & 0xFF;
            switch (cmd) {
                case 'U': // info request
                    reply.accept(info());
                    break;
                case 'B': // bind: the board keeps nothing, it acknowledges with the whole frame
                    reply.accept(f.clone());
                    break;
                case 'p': { // set output n (1-based), state, delay seconds (big-endian)
                    int n = f[4] & 0xFF, state = f[5], delay = (f[6] & 0xFF) << 8 | (f[7] & 0xFF);
                    if (n < 1 || n > out.length) return;
                    set(n - 1, state);
                    reply.accept(frame(0x71, (byte) n, out[n - 1]));
                    if (state == 1 && delay > 0) {
                        delay_off[n - 1] = timer.schedule(() -> {
                            synchronized (this) {
                                out[n - 1] = 0;
                                delay_off[n - 1] = null;
                            }
                            log("delay-off output " + n);
                            reply.accept(frame(0x71, (byte) n, (byte) 0));
                        }, delay, TimeUnit.SECONDS);
                    }
                    break;
                }
                case 0x57: // all on/off: states of outputs 1..8 at [4..11]
                    for (int i = 0; i < 8 && i < out.length; i++) {
                        if (f[4 + i] == 0 || f[4 + i] == 1) set(i, f[4 + i]);
                    }
                    reply.accept(frame(0x54, out));
                    break;
                case 0x53: // output states
                    reply.accept(frame(0x54, out));
                    break;
                case 0x52: // input states
                    reply.accept(frame(0x41, in));
                    break;
                case 0x81: // read timers
                    reply.accept(frame(0x81, timers));
                    break;
                case 0x82: // save timers
                    timers = Arrays.copyOfRange(f, 4, 5 + 14 * (f[4] & 0xFF));
                    reply.accept(frame(0x82, f[4]));
                    break;
                case 0x0F: // firmware upgrade start, [4] file type
                    fw_size = 0;
                    fw_next = 0;
                    fw_got = 0;
                    reply.accept(frame(0x0F, f[4]));
                    break;
                case 0x11: // firmware size, big-endian [4..7]
                    fw_size = (f[4] & 0xFF) << 24 | (f[5] & 0xFF) << 16 | (f[6] & 0xFF) << 8 | (f[7] & 0xFF);
                    reply.accept(frame(0x11, f[4], f[5], f[6], f[7]));
                    break;
                case 0x12: // firmware packet sn (little-endian [4],[5]), 1024 bytes; reply asks for the next
                case 0x13: { // last packet
                    int sn = (f[4] & 0xFF) | (f[5] & 0xFF) << 8;
                    if (sn == fw_next) {
                        fw_next++;
                        fw_got += 1024;
                    }
                    if (cmd == 0x13) {
                        log("firmware received: " + fw_next + " packets, " + fw_got + " bytes for size " + fw_size);
                        reply.accept(frame(0x13, f[4], f[5]));
                    } else {
                        reply.accept(frame(0x12, (byte) fw_next, (byte) (fw_next >> 8)));
                    }
                    break;
                }
                default:
                    break;
            }
        }

        private void set(int i, int state) {
            if (delay_off[i] != null) {
                delay_off[i].cancel(false);
                delay_off[i] = null;
            }
            out[i] = (byte) state;
        }

        /** 51-byte info frame: [2] type 1, [3..8] mac, [23..30] model, [31] inputs, [32] outputs, [33..36] version. */
        byte[] info() {
            byte[] f = new byte[51];
            f[0] = 'H';
            f[1] = ':';
            f[2] = 1;
            System.arraycopy(mac, 0, f, 3, 6);
            System.arraycopy(model.getBytes(StandardCharsets.US_ASCII), 0, f, 23, 8);
            f[31] = (byte) in.length;
            f[32] = (byte) out.length;
            System.arraycopy(version.getBytes(StandardCharsets.US_ASCII), 0, f, 33, 4);
            f[48] = check(f);
            f[49] = 'E';
            f[50] = 'D';
            return f;
        }

        /** 'H' ':' 1 cmd data (zero-padded to at least 8 bytes) check 'E' 'D'. */
        static byte[] frame(int cmd, byte... d) {
            byte[] f = new byte[4 + Math.max(8, d.length) + 3];
            f[0] = 'H';
            f[1] = ':';
            f[2] = 1;
            f[3] = (byte) cmd;
            System.arraycopy(d, 0, f, 4, d.length);
            f[f.length - 3] = check(f);
            f[f.length - 2] = 'E';
            f[f.length - 1] = 'D';
            return f;
        }

        /** Sum of all bytes but the last three, low 8 bits (LocalRelayData.get_check). */
        static byte check(byte[] f) {
            int c = 0;
            for (int i = 0; i < f.length - 3; i++) c += f[i];
            return (byte) c;
        }
    }
}
