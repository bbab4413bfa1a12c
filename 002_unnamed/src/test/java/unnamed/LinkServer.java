/*
 * Plays the server end of the link over loopback on a free port. One daemon thread accepts
 * connections, counting them, and serves each on its own daemon thread: it reads an 18-byte probe,
 * writes the configured probe reply, then loops reading frames and logging each one until the peer
 * closes. Connect requests are checked against the key's modulus and exponent, text messages are
 * only logged, and other frames are answered by opCode; replies go out only for connects or frames
 * flagged CALLBACK, and never when silent.
 */
package unnamed;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.interfaces.RSAPublicKey;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/** The server side of the link for the tests: logs what it reads, answers what awaits a reply unless silent. */
final class LinkServer implements Closeable {
    static final byte[] PROBE_REPLY = {(byte) 0xFE, 8, 0, 0, (byte) 0xFF, 0, 0, (byte) 0xFE, 0, 0, 0, 1, 0, (byte) 0xFF, 0,
        (byte) 0xFF, 'E', (byte) 0xFE};

    /**
     * Port 0 lets the system pick a free port; closing this socket makes accept throw and ends the
     * accept thread.
     */
    final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    final BlockingQueue<String> log = new LinkedBlockingQueue<>();
    final AtomicInteger accepted = new AtomicInteger();
    private final byte[] probeReply;
    private final RSAPublicKey key;
    private final boolean silent;

    LinkServer(byte[] probeReply, RSAPublicKey key, boolean silent) throws IOException {
        this.probeReply = probeReply;
        this.key = key;
        this.silent = silent;
        daemon(() -> {
            for (;;) {
                Socket s = socket.accept();
                accepted.incrementAndGet();
                daemon(() -> serve(s));
            }
        });
    }

    interface Job {
        void run() throws IOException;
    }

    static void daemon(Job job) {
        Thread t = new Thread(() -> {
            // An IOException, such as the peer closing or the socket being closed, just ends the
            // thread.
            try {
                job.run();
            } catch (IOException ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    private void serve(Socket s) throws IOException {
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            in.readFully(new byte[18]);
            out.write(probeReply);
            for (;;) {
                // A lone 0xFD is a terminator; any other byte is taken as the frame's marker, and
                // the header fields follow.
                if (in.readUnsignedByte() == 0xFD) {
                    log.add("terminator");
                    continue;
                }
                int flags = in.readByte(), payload = in.readByte();
                short id = in.readShort();
                byte[] body = new byte[in.readInt()];
                in.readLong();
                in.readFully(body);
                ByteBuffer buf = ByteBuffer.wrap(body);
                ByteBuffer reply = ByteBuffer.allocate(256);
                int replyFlags = 0;
                if (payload == PayloadType.CONNECT.ordinal()) {
                    // Each number is a signed short length followed by its two's complement bytes.
                    boolean ok = number(buf).equals(key.getModulus()) && number(buf).equals(key.getPublicExponent());
                    log.add("connect " + ok);
                    reply.put((byte) (ok ? 0 : 1));
                    BufferSerializer.putString(ok ? "welcome" : "unknown key", reply);
                } else if (buf.get() == 8) {
                    log.add("text " + BufferSerializer.getString(buf));
                } else {
                    // The type check before this branch already consumed the type byte, so this
                    // get reads the opCode.
                    byte op = buf.get();
                    int data = buf.getInt(), code = buf.getInt();
                    log.add("frame " + op);
                    if (op == 1) {
                        // Answers as type 6 with data plus code: data 5 and code 6 come back as
                        // 11.
                        reply.put((byte) 6).put(op).putInt(data + code).putInt(code);
                    } else {
                        replyFlags = PingFrame.ERROR;
                        reply.put((byte) 1);
                        BufferSerializer.putString("cannot serve opCode " + op, reply);
                    }
                }
                // Connects are always answered, and other frames only when their CALLBACK flag is
                // set, so plain text messages get no reply.
                if (!silent && (payload == PayloadType.CONNECT.ordinal() || (flags & PingFrame.CALLBACK) != 0)) {
                    out.write(frame(replyFlags, id, reply.flip()));
                }
            }
        }
    }

    private static BigInteger number(ByteBuffer buf) {
        byte[] bytes = new byte[buf.getShort()];
        buf.get(bytes);
        return new BigInteger(bytes);
    }

    /** A frame as the server sends it: the header, then the body. */
    static byte[] frame(int flags, short id, ByteBuffer body) {
        // Writes the same field order that serve reads: marker, flags, a zero byte, id, body
        // length and a zero long.
        ByteBuffer out = ByteBuffer.allocate(PingFrame.HEADER_SIZE + body.remaining());
        out.put(PingFrame.MARKER).put((byte) flags).put((byte) 0).putShort(id).putInt(body.remaining()).putLong(0).put(body);
        return out.array();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
