/*
 * Stand-in for the NVR device: a command socket answering the app's XML requests (answer id = request id + 1)
 * and a stream socket sending real H.264/H.265 video and G.711 A-law audio from the clips in this folder,
 * in real time, in the packet format socket/RealStreamThread reads. Binds 127.0.0.1 only.
 *
 * Clips made once with Debian's ffmpeg (5.1):
 *   ffmpeg -f lavfi -i testsrc=size=320x240:rate=25:duration=4 -c:v libx264 -profile:v baseline -crf 30 \
 *     -g 25 -keyint_min 25 -sc_threshold 0 -bf 0 -threads 1 -pix_fmt yuv420p -f h264 clip.h264
 *   ffmpeg -f lavfi -i testsrc=size=320x240:rate=25:duration=4 -c:v libx265 -crf 30 -pix_fmt yuv420p \
 *     -x265-params keyint=25:min-keyint=25:scenecut=0:bframes=0:open-gop=0:frame-threads=1:pools=none:log-level=error \
 *     -f hevc clip.hevc
 *   ffmpeg -f lavfi -i sine=frequency=440:beep_factor=4:sample_rate=8000:duration=4 -ac 1 -c:a pcm_alaw \
 *     -f alaw clip.alaw
 */
package nvr;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

public final class NvrServer implements Closeable {
    static final int WIDTH = 320, HEIGHT = 240, FPS = 25;     // of the clips above
    static final int AUDIO_MS = 40, AUDIO_CHUNK = 320;          // 40 ms of 8 kHz A-law
    static final int HEAD = 16, INFO = 104, PACKET = 8192;      // packet head, ExStreamData, max packet size
    static final int IDLE = 0, LIVE = 1, VOD = 2;
    static final ByteOrder LE = ByteOrder.LITTLE_ENDIAN;
    static final Map<Integer, String> NAMES = Map.of(1282, "ExCtlRealStreamReq", 1292, "ExGetVodStreamParaReq",
            1294, "ExCtlVodStreamReq", 776, "ExCtlPtzMoveReq", 778, "ExCtlPtzZoomReq");

    /** Every command received, in order (added before its answer is written). */
    public final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    private final ServerSocket commands, streams;
    private final Clip h264, h265;
    private final byte[] alaw;
    private final Map<String, Session> sessions = new HashMap<>(); // stream connections by SockUuid; lock: itself
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    public NvrServer(int commandPort, int streamPort, File clipDir) throws IOException {
        h264 = new Clip(new File(clipDir, "clip.h264"), false);
        h265 = new Clip(new File(clipDir, "clip.hevc"), true);
        alaw = Files.readAllBytes(new File(clipDir, "clip.alaw").toPath());
        commands = listen(commandPort);
        try { streams = listen(streamPort); } catch (IOException e) { commands.close(); throw e; }
    }

    private static ServerSocket listen(int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port));
        return s;
    }

    public void start() {
        daemon(() -> accept(commands, false), "nvr-command-accept");
        daemon(() -> accept(streams, true), "nvr-stream-accept");
    }

    public int commandPort() { return commands.getLocalPort(); }

    public int streamPort() { return streams.getLocalPort(); }

    @Override
    public void close() {
        closed = true;
        quietly(commands);
        quietly(streams);
        open.forEach(NvrServer::quietly);
        synchronized (sessions) {
            sessions.values().forEach(Session::end);
            sessions.clear();
            sessions.notifyAll();
        }
    }

    private void accept(ServerSocket server, boolean stream) {
        while (!closed) {
            try {
                Socket s = server.accept();
                open.add(s);
                if (closed) quietly(s);
                daemon(() -> {
                    try { if (stream) serveStream(s); else serveCommands(s); }
                    catch (IOException | InterruptedException e) { /* connection over */ }
                    finally { open.remove(s); quietly(s); }
                }, stream ? "nvr-stream" : "nvr-command");
            } catch (IOException e) {
                if (!closed) log("NVR accept failed: " + e);
            }
        }
    }

    // ---- command socket: srcType, cmdId, seq, length, XML; answered with cmdId + 1 (empty body = failure)

    private void serveCommands(Socket s) throws IOException, InterruptedException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        byte[] head = new byte[HEAD];
        while (true) {
            in.readFully(head);
            ByteBuffer h = ByteBuffer.wrap(head).order(LE);
            int src = h.getInt(), cmd = h.getInt(), seq = h.getInt(), len = h.getInt();
            if (len < 0 || len > 1 << 20) throw new IOException("bad command length " + len);
            byte[] body = new byte[len];
            in.readFully(body);
            Request r = new Request(cmd, new String(body, StandardCharsets.UTF_8));
            byte[] answer = answer(r).getBytes(StandardCharsets.UTF_8);
            requests.add(r);
            out.write(ByteBuffer.allocate(HEAD + answer.length).order(LE)
                    .putInt(src).putInt(cmd + 1).putInt(seq).putInt(answer.length).put(answer).array());
            out.flush();
        }
    }

    private String answer(Request r) throws InterruptedException {
        String name = NAMES.get(r.cmd);
        if (name == null || !name.equals(r.root())) {
            log("NVR " + r.cmd + " unknown command " + r.root() + " -> empty answer");
            return "";
        }
        try {
            switch (r.cmd) {
                case 1282: return realStream(r);
                case 1292: return vodPara(r);
                case 1294: return vodCtl(r);
                default: return ptz(r);
            }
        } catch (IllegalArgumentException e) {
            log("NVR " + r.cmd + " " + name + " refused: " + e.getMessage() + " -> empty answer");
            return "";
        }
    }

    private String ptz(Request r) { // the camera has no motor here: check and echo the values
        Object[] p = r.cmd == 776 ? new Object[] {"PtzDirect", 0, "HSpeed", 0, "VSpeed", 0} : new Object[] {"ZoomDelta", 0, "ZoomSpeed", 0};
        StringBuilder line = new StringBuilder("NVR " + r.cmd + " " + r.root());
        for (int i = 0; i < p.length; i += 2) {
            p[i + 1] = num(r, (String) p[i]);
            line.append(' ').append(p[i]).append('=').append(p[i + 1]);
        }
        log(line.toString());
        return rsp(r, p);
    }

    private String realStream(Request r) throws InterruptedException {
        long op = num(r, "OpType"), codec = num(r, "CodecIndex");
        Session s = session(r.value("SockUuid"), op != 0 ? 3000 : 0);
        if (op != 0) s.open(LIVE, codec == 0 ? h264 : h265, true, 0);
        else s.open(IDLE, null, false, -1);
        log("NVR 1282 live " + (op != 0 ? "open " : "close ") + s.uuid + " codec " + codec);
        return rsp(r, "OpType", op, "CodecIndex", codec);
    }

    private String vodPara(Request r) throws InterruptedException {
        Session s = session(r.value("SockUuid"), 3000);
        long dur = h264.durationMs();
        s.open(VOD, h264, false, 0);
        log("NVR 1292 playback ready " + s.uuid + " file " + r.value("VodFileIndex") + " of " + dur / 1000 + "s");
        return rsp(r, "Duration", dur / 1000, "Width", WIDTH, "Height", HEIGHT, "Fps", FPS);
    }

    private String vodCtl(Request r) throws InterruptedException {
        long ctl = num(r, "PlayCtrl");
        Session s = session(r.value("SockUuid"), 0);
        String what = ctl == 0 ? "play" : ctl == 1 ? "stop" : ctl == 6 ? "pause" : "seek";
        if (ctl == 1) s.open(IDLE, null, false, -1);
        else if (ctl != 0 && ctl != 6 && ctl != 7) throw new IllegalArgumentException("PlayCtrl " + ctl);
        else if (s.mode() != VOD) throw new IllegalArgumentException("no playback on " + s.uuid);
        else if (ctl == 7) {
            long ms = Math.max(0, Math.min(num(r, "SeekTime") * 1000, h264.durationMs()));
            s.seek(ms);
            what += " " + ms / 1000 + "s";
        } else s.play(ctl == 0);
        log("NVR 1294 playback " + what + " " + s.uuid);
        return rsp(r, "PlayCtrl", ctl, "SeekTime", r.value("SeekTime"));
    }

    /** The stream connection registered as uuid, waiting up to waitMs for it to connect. */
    private Session session(String uuid, long waitMs) throws InterruptedException {
        long until = System.currentTimeMillis() + waitMs;
        synchronized (sessions) {
            while (true) {
                Session s = uuid == null ? null : sessions.get(uuid);
                long left = until - System.currentTimeMillis();
                if (s != null) return s;
                if (left <= 0 || closed) throw new IllegalArgumentException("unknown SockUuid " + uuid);
                sessions.wait(left);
            }
        }
    }

    private static long num(Request r, String name) {
        String v = r.value(name);
        try { return Long.parseLong(v); } catch (NumberFormatException e) { throw new IllegalArgumentException(name + "=" + v); }
    }

    /** Answer XML: the request's root with Req -> Rsp, its Cache, Result 0 and the non-null name/value pairs. */
    private static String rsp(Request r, Object... pairs) {
        String root = r.root().replaceAll("Req$", "Rsp"), cache = r.value("Cache");
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"gb2312\"?><").append(root);
        if (cache != null) b.append(" Cache=\"").append(cache.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append('"');
        b.append("><Result>0</Result>");
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) b.append('<').append(pairs[i]).append('>').append(pairs[i + 1]).append("</").append(pairs[i]).append('>');
        }
        return b.append("</").append(root).append('>').toString();
    }

    // ---- stream socket: the client sends its 64-byte SockUuid, then only reads frames

    private void serveStream(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] id = new byte[64];
        in.readFully(id);
        int n = 0;
        while (n < id.length && id[n] != 0) n++;
        Session ses = new Session(new String(id, 0, n, StandardCharsets.US_ASCII), s);
        synchronized (sessions) {
            sessions.put(ses.uuid, ses);
            sessions.notifyAll();
        }
        log("NVR stream connected " + ses.uuid);
        daemon(ses, "nvr-stream-" + ses.uuid);
        try {
            while (in.read() >= 0) { } // nothing more is expected; EOF means the client left
        } finally {
            ses.end();
            synchronized (sessions) { sessions.remove(ses.uuid, ses); }
            log("NVR stream closed " + ses.uuid);
        }
    }

    /** One stream connection and the stream it carries; run() sends its frames in real time. */
    private final class Session implements Runnable {
        final String uuid;
        final Socket sock;
        final OutputStream out;
        private int mode = IDLE, seq;
        private Clip clip;
        private boolean playing, gone;
        private long seekMs = -1;            // >= 0: run() moves there
        private volatile long begin;         // stream start, epoch ms (llBeginTime)

        Session(String uuid, Socket sock) throws IOException {
            this.uuid = uuid;
            this.sock = sock;
            out = new BufferedOutputStream(sock.getOutputStream(), 1 << 16);
        }

        synchronized int mode() { return mode; }

        synchronized void open(int mode, Clip clip, boolean play, long at) {
            this.mode = mode;
            this.clip = clip;
            playing = play;
            seekMs = at;
            begin = System.currentTimeMillis();
            notifyAll();
        }

        synchronized void play(boolean on) { playing = on; notifyAll(); }

        synchronized void seek(long ms) { seekMs = ms; notifyAll(); }

        synchronized void end() { gone = true; notifyAll(); quietly(sock); }

        @Override
        public void run() {
            long vi = 0, ai = 0, t0 = 0, wall0 = 0; // next video frame / audio chunk; pacing anchor
            Clip c = h264;
            boolean live = false;
            try {
                while (true) {
                    int type;
                    long t;
                    byte[] payload = {};
                    boolean last = false;
                    synchronized (this) {
                        boolean resync = false;
                        while (!gone && (mode == IDLE || !playing)) { wait(); resync = true; }
                        if (gone) return;
                        if (seekMs >= 0) { // open or seek: from the keyframe at or before the position
                            c = clip;
                            live = mode == LIVE;
                            long f = seekMs * FPS / 1000;
                            vi = f < c.frames.size() ? c.keyAtOrBefore((int) f) : c.frames.size();
                            ai = (vi * 1000 / FPS + AUDIO_MS - 1) / AUDIO_MS;
                            seekMs = -1;
                            resync = true;
                        }
                        int n = c.frames.size();
                        long tv = vi * 1000 / FPS, ta = ai * AUDIO_MS, dur = c.durationMs();
                        boolean vDone = !live && vi >= n, aDone = !live && (ta >= dur || ai * AUDIO_CHUNK >= alaw.length);
                        if (vDone && aDone) { // end of the recording: one empty frame with isEndOfVideo
                            playing = false;
                            last = true;
                            type = 0x10;
                            t = dur;
                        } else {
                            boolean video = !vDone && (aDone || tv <= ta);
                            t = video ? tv : ta;
                            if (resync) { t0 = t; wall0 = System.nanoTime(); }
                            long ms = t - t0 - (System.nanoTime() - wall0) / 1_000_000;
                            if (ms > 0) { wait(ms); continue; } // not due yet; commands may wake us
                            type = video ? 0x10 : 0x20;
                            payload = video ? c.frames.get((int) (vi++ % n)) : chunk(ai++, live);
                        }
                    }
                    send(type, c, t, payload, last);
                    if (last) log("NVR playback end " + uuid);
                }
            } catch (IOException | InterruptedException e) { // client gone or server closed
            } finally { end(); }
        }

        private byte[] chunk(long ai, boolean live) {
            long off = ai * AUDIO_CHUNK;
            if (!live) return Arrays.copyOfRange(alaw, (int) off, (int) Math.min(alaw.length, off + AUDIO_CHUNK));
            byte[] b = new byte[AUDIO_CHUNK]; // live loops the audio
            for (int i = 0; i < b.length; i++) b[i] = alaw[(int) ((off + i) % alaw.length)];
            return b;
        }

        /** One frame as packets: head (seq, total, this packet's size, last?) + ExStreamData in the first. */
        private void send(int type, Clip c, long tMs, byte[] payload, boolean last) throws IOException {
            ByteBuffer info = ByteBuffer.allocate(INFO).order(LE);
            info.putInt(0, type).putLong(24, begin).putLong(32, tMs * 10_000) // tick in 100 ns
                    .putInt(64, payload.length).putInt(100, last ? 1 : 0);
            if (type == 0x10) { // fps as an 8-byte double
                info.putInt(40, WIDTH).putInt(44, HEIGHT).putDouble(48, FPS).putInt(56, (int) (c.bytes * 8 * FPS / c.frames.size()));
            } else { // G.711 A-law, mono, 16-bit decoded, 8000 Hz, 64 kbit/s
                info.putInt(4, 1).put(40, (byte) 1).put(41, (byte) 16).putInt(44, 8000).putInt(48, 64000);
            }
            int total = payload.length + HEAD + INFO, off = 0; // the client allocates nTotalSize for the payload
            boolean first = true;
            do {
                int n = Math.min(payload.length - off, PACKET - HEAD - (first ? INFO : 0));
                int size = HEAD + (first ? INFO : 0) + n;
                out.write(ByteBuffer.allocate(HEAD).order(LE).putInt(seq).putInt(total).putInt(size)
                        .putInt(off + n == payload.length ? 1 : 0).array());
                if (first) out.write(info.array());
                out.write(payload, off, n);
                off += n;
                first = false;
            } while (off < payload.length);
            out.flush();
            seq++;
        }
    }

    private static void log(String line) { System.out.println(line); }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void quietly(Closeable c) {
        try { c.close(); } catch (IOException e) { /* already closed */ }
    }
}
