/*
 * Stand-in for the server that the library `unnamed` (RequestSender, ServerLink) links to.
 * Loopback only. Answers ConnectProbe's probe, skips terminators (0xFD), reads 17-byte PingFrame
 * headers and bodies, accepts a ConnectRequest for its own key (made at start), and answers each
 * request awaiting a reply: MessageFrame opCode 1 with data + dataCode, opCode 2 with data * dataCode,
 * anything else with an error Response. A ServerRequest's text is printed.
 * Usage: StandInServer <port> [settings file to write for the client]
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.HexFormat;
import java.util.List;

public final class StandInServer {
    private static final byte[] PROBE_REPLY = {(byte) 0xFE, 8, 0, 0, (byte) 0xFF, 0, 0, (byte) 0xFE, 0, 0, 0, 1, 0,
        (byte) 0xFF, 0, (byte) 0xFF, 'E', (byte) 0xFE};
    private static final int CALLBACK = 1, ERROR = 8, CONNECT = 0;

    private final RSAPublicKey key;

    private StandInServer(RSAPublicKey key) {
        this.key = key;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        RSAPublicKey key = (RSAPublicKey) generator.generateKeyPair().getPublic();
        try (ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            if (args.length > 1) {
                Files.write(Path.of(args[1]), List.of("server.name=stand-in", "server.addresses=127.0.0.1:" + listener.getLocalPort(),
                                                      "server.key=" + HexFormat.of().formatHex(key.getEncoded())));
            }
            System.out.println("Stand-in server listening on 127.0.0.1:" + listener.getLocalPort());
            StandInServer server = new StandInServer(key);
            for (;;) {
                Socket client = listener.accept();
                new Thread(() -> server.serve(client)).start();
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            in.readFully(new byte[18]);
            out.write(PROBE_REPLY);
            boolean connected = false;
            for (;;) {
                int marker = in.readUnsignedByte();
                if (marker == 0xFD) continue;
                if (marker != 0xFE) throw new IOException("bad frame marker " + marker);
                int flags = in.readByte(), payload = in.readByte();
                short id = in.readShort();
                byte[] body = new byte[in.readInt()];
                in.readLong();
                in.readFully(body);
                ByteBuffer request = ByteBuffer.wrap(body);
                ByteBuffer reply = ByteBuffer.allocate(body.length + 100);
                if (payload == CONNECT) {
                    connected = number(request).equals(key.getModulus()) && number(request).equals(key.getPublicExponent());
                    System.out.println("connect request " + (connected ? "accepted" : "refused: not my key"));
                    writeFrame(out, connected ? 0 : ERROR, id, response(reply, connected ? 0 : 1, connected ? "welcome" : "unknown key"));
                    continue;
                }
                if (!connected) throw new IOException("frame before an accepted connect request");
                byte type = request.get();
                boolean awaited = (flags & CALLBACK) != 0;
                if (type == 8) {
                    System.out.println("text: " + string(request));
                } else if (type == 6 && awaited) {
                    byte op = request.get();
                    int data = request.getInt(), dataCode = request.getInt();
                    System.out.println("frame: opCode " + op + ", data " + data + ", dataCode " + dataCode);
                    if (op == 1 || op == 2) {
                        writeFrame(out, 0, id, reply.put(type).put(op).putInt(op == 1 ? data + dataCode : data * dataCode).putInt(dataCode));
                    } else {
                        writeFrame(out, ERROR, id, response(reply, 1, "cannot serve opCode " + op));
                    }
                } else if (awaited) {
                    writeFrame(out, ERROR, id, response(reply, 1, "cannot serve message type " + type));
                }
            }
        } catch (IOException e) {
            System.out.println("client gone: " + e);
        }
    }

    private static void writeFrame(DataOutputStream out, int flags, short id, ByteBuffer body) throws IOException {
        body.flip();
        out.writeByte(0xFE);
        out.writeByte(flags);
        out.writeByte(0);
        out.writeShort(id);
        out.writeInt(body.remaining());
        out.writeLong(System.currentTimeMillis());
        out.write(body.array(), 0, body.remaining());
        out.flush();
    }

    private static ByteBuffer response(ByteBuffer out, int code, String message) {
        return string(out.put((byte) code), message);
    }

    private static ByteBuffer string(ByteBuffer out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return out.putInt(bytes.length).put(bytes);
    }

    private static String string(ByteBuffer in) {
        int length = in.getInt();
        if (length < 0) return null;
        byte[] bytes = new byte[length];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static BigInteger number(ByteBuffer in) {
        byte[] bytes = new byte[in.getShort()];
        in.get(bytes);
        return new BigInteger(bytes);
    }
}
