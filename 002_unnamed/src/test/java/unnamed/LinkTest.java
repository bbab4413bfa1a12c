/*
 * Drives the link against LinkServer on loopback. It covers which address the client picks, how a
 * failed connect is remembered until it expires, and HTTP CONNECT proxies with Basic
 * authentication. It also covers a 407 answer and autodetection, with the results written back to
 * settings, and whole exchanges whose replies and errors reach their Sessions. Further cases check
 * that every waiting Session fails when the server stays silent, WriteQueue batching with its idle
 * terminator, and ReadHandler matching replies by sequence. Each test writes its own settings file
 * into a temp directory, and time is moved forward with Clock.advance instead of waiting.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * JUnit fails any test here that runs past 30 seconds.
 */
@Timeout(30)
class LinkTest {
    /**
     * Generated once; its X.509 encoding goes into server.key as hex, and LinkServer accepts a
     * connect only with this modulus and exponent.
     */
    static RSAPublicKey key;
    @TempDir
    Path dir;
    /**
     * Every client started through client() is kept here so stopClients can stop it after each
     * test.
     */
    final List<RequestSender> clients = new ArrayList<>();

    @BeforeAll
    static void makeKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        key = (RSAPublicKey) generator.generateKeyPair().getPublic();
    }

    @AfterEach
    void stopClients() throws InterruptedException {
        for (RequestSender client : clients) client.stop();
    }

    private Path settings(String addresses, String... lines) throws IOException {
        Path file = dir.resolve("client.properties");
        List<String> all = new ArrayList<>(List.of("server.addresses=" + addresses,
                                                   "server.key=" + HexFormat.of().formatHex(key.getEncoded())));
        all.addAll(List.of(lines));
        // Files.write replaces the file, so each call starts from just these lines.
        return Files.write(file, all);
    }

    private RequestSender client(Path settings) throws IOException {
        RequestSender client = new RequestSender(new WorkLock());
        client.start(ClientConfig.load(settings));
        clients.add(client);
        return client;
    }

    private static int closedPort() throws IOException {
        // Binding port 0 and closing the socket yields a port with no listener, used as an address
        // that refuses connections.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    private static String address(int port) {
        return "127.0.0.1:" + port;
    }

    /** An HTTP CONNECT proxy that tunnels every request to target; 407 unless the request has auth (when given). */
    private static ServerSocket proxy(int target, String auth, BlockingQueue<String> requests) throws IOException {
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        LinkServer.daemon(() -> {
            for (;;) {
                Socket in = proxy.accept();
                InputStream from = in.getInputStream();
                // The request is read one byte at a time until a blank line, so the client must
                // end its lines with a bare newline for this loop to stop.
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                while (!request.toString().endsWith("\n\n")) request.write(from.read());
                requests.add(request.toString());
                OutputStream to = in.getOutputStream();
                if (auth != null && !request.toString().contains(auth)) {
                    to.write("HTTP/1.1 407 Proxy Authentication Required\r\n\r\n".getBytes());
                    // After the 407 it waits up to 5 seconds and records whether the client closed
                    // the connection or sent more.
                    in.setSoTimeout(5000);
                    requests.add(from.read() < 0 ? "closed by client" : "more");
                    in.close();
                    continue;
                }
                // Each request gets a fresh connection to target, always the test server whatever
                // host the CONNECT named; two daemon threads then copy bytes each way.
                Socket out = new Socket(InetAddress.getLoopbackAddress(), target);
                to.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                LinkServer.daemon(() -> out.getInputStream().transferTo(to));
                LinkServer.daemon(() -> from.transferTo(out.getOutputStream()));
            }
        });
        return proxy;
    }

    @Test
    void connectsToTheAnsweringAddressPastADeadFirstOne() throws Exception {
        try (LinkServer server = new LinkServer(LinkServer.PROBE_REPLY, key, false)) {
            // The first address has nothing listening, so the connect must move on and reach the
            // server exactly once.
            ConnectionManager manager = new ConnectionManager(ClientConfig.load(settings(address(closedPort()) + ", " + address(server.port()))));
            WriteQueue writer = new WriteQueue(new WorkLock());
            manager.getConnection(writer, new ReadHandler(writer, new DispatchJobQueue()));
            assertEquals(1, server.accepted.get());
            manager.disconnect();
        }
    }

    @Test
    void firstOfSeveralAnsweringAddressesWins() throws Exception {
        try (LinkServer first = new LinkServer(LinkServer.PROBE_REPLY, key, false);
             LinkServer second = new LinkServer(LinkServer.PROBE_REPLY, key, false)) {
            ConnectionManager manager = new ConnectionManager(ClientConfig.load(settings(address(first.port()) + "," + address(second.port()))));
            WriteQueue writer = new WriteQueue(new WorkLock());
            manager.getConnection(writer, new ReadHandler(writer, new DispatchJobQueue()));
            // The first address answers, so the second is never tried.
            assertEquals(List.of(1, 0), List.of(first.accepted.get(), second.accepted.get()));
            manager.disconnect();
        }
    }

    @Test
    void wrongProbeOrNoServerGivesConnectionErrorThrownAgainUntilExpired() throws Exception {
        byte[] wrong = LinkServer.PROBE_REPLY.clone();
        // Changing one byte of the reply is enough for the probe check to fail.
        wrong[16] = 'X';
        try (LinkServer server = new LinkServer(wrong, key, false)) {
            ConnectionManager manager = new ConnectionManager(ClientConfig.load(settings(address(server.port()))));
            WriteQueue writer = new WriteQueue(new WorkLock());
            ReadHandler reader = new ReadHandler(writer, new DispatchJobQueue());
            ConnectionError error = assertThrows(ConnectionError.class, () -> manager.getConnection(writer, reader));
            // The probe message sits two causes below the ConnectionError.
            assertTrue(error.getCause().getCause().getMessage().startsWith("Got invalid probe"));
            // Called again before expiry, the same error is thrown without a new connection, so
            // the server still counts one accept.
            assertSame(error, assertThrows(ConnectionError.class, () -> manager.getConnection(writer, reader)));
            assertEquals(1, server.accepted.get());
            // Past the expiry a real attempt is made, giving a new error object and a second
            // accept.
            Clock.advance(11_000);
            assertNotSame(error, assertThrows(ConnectionError.class, () -> manager.getConnection(writer, reader)));
            assertEquals(2, server.accepted.get());
        }
        // With no server at all, the failure is also a ConnectionError.
        ConnectionManager none = new ConnectionManager(ClientConfig.load(settings(address(closedPort()))));
        WriteQueue writer = new WriteQueue(new WorkLock());
        assertThrows(ConnectionError.class, () -> none.getConnection(writer, new ReadHandler(writer, new DispatchJobQueue())));
    }

    @Test
    void connectsThroughTheProxyWithBasicAuthentication() throws Exception {
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        // This is the header the proxy demands: Basic with the base64 of user:password, matching
        // the proxy.user and proxy.password lines.
        String auth = "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString("joe:secret".getBytes());
        try (LinkServer server = new LinkServer(LinkServer.PROBE_REPLY, key, false);
             ServerSocket proxy = proxy(server.port(), auth, requests)) {
            RequestSender client = client(settings(address(server.port()), "proxy.host=127.0.0.1", "proxy.port=" + proxy.getLocalPort(),
                                                   "proxy.user=joe", "proxy.password=secret"));
            Session session = new Session();
            client.sendFrame(session, (byte) 1, 1, 2);
            // The server echoes opCode 1 with data 1 + 2 = 3 and dataCode 2, and the reply must
            // arrive within 5000 ms.
            assertEquals("MessageFrame[opCode=1, data=3, dataCode=2]", String.valueOf(session.poll(5000)));
            // The proxy saw a CONNECT for the server's address, with a bare newline after the
            // request line.
            assertTrue(requests.take().startsWith("CONNECT " + address(server.port()) + " HTTP/1.1\n"));
        }
    }

    @Test
    void proxyAnswering407GivesProxyExceptionAndIsDisabledWhenDirectWorks() throws Exception {
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        // The proxy wants a Proxy-Authorization header, but the settings give no credentials, so
        // it answers 407.
        try (LinkServer server = new LinkServer(LinkServer.PROBE_REPLY, key, false);
             ServerSocket proxy = proxy(server.port(), "Proxy-Authorization", requests)) {
            Path file = settings(address(server.port()), "proxy.host=127.0.0.1", "proxy.port=" + proxy.getLocalPort());
            ClientConfig config = ClientConfig.load(file);
            WriteQueue writer = new WriteQueue(new WorkLock());
            ReadHandler reader = new ReadHandler(writer, new DispatchJobQueue());
            assertThrows(ProxyException.class, () -> new ProxiedConnection(reader, writer, config.getProxy(), config));
            requests.take();
            // The first record is the CONNECT; the next shows the client closed its socket after
            // the 407.
            assertEquals("closed by client", requests.poll(10, TimeUnit.SECONDS));
            ConnectionManager manager = new ConnectionManager(config);
            // A manager on the same settings still connects; the single accept and the saved
            // proxy.enabled=false show it went direct.
            manager.getConnection(writer, reader);
            manager.disconnect();
            assertTrue(Files.readAllLines(file).contains("proxy.enabled=false"));
            assertEquals(1, server.accepted.get());
        }
    }

    @Test
    void autoDetectedProxyIsUsedAndSaved() throws Exception {
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        try (LinkServer server = new LinkServer(LinkServer.PROBE_REPLY, key, false);
             ServerSocket proxy = proxy(server.port(), null, requests)) {
            // JDK proxy properties point HTTPS at the test proxy, and an empty nonProxyHosts
            // excludes no host.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
            System.setProperty("http.nonProxyHosts", "");
            // Nothing listens at the configured address, but the proxy tunnels to the server
            // regardless, so a connection only succeeds through the detected proxy.
            Path file = settings(address(closedPort()), "proxy.autodetect=true");
            ConnectionManager manager = new ConnectionManager(ClientConfig.load(file));
            WriteQueue writer = new WriteQueue(new WorkLock());
            manager.getConnection(writer, new ReadHandler(writer, new DispatchJobQueue()));
            manager.disconnect();
            assertTrue(requests.take().startsWith("CONNECT "));
            // The detected host and port are written back to the settings file.
            assertTrue(Files.readAllLines(file).containsAll(List.of("proxy.host=127.0.0.1", "proxy.port=" + proxy.getLocalPort())));
        } finally {
            // System properties are global, so they are cleared even on failure.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            System.clearProperty("http.nonProxyHosts");
        }
    }

    @Test
    void exchangeDeliversRepliesAndErrorsToTheirSessions() throws Exception {
        try (LinkServer server = new LinkServer(LinkServer.PROBE_REPLY, key, false)) {
            RequestSender client = client(settings(address(server.port())));
            Session served = new Session(), refused = new Session();
            // The server sends no reply to a text message; only the two frames need sessions.
            client.sendMessage("hello");
            client.sendFrame(served, (byte) 1, 5, 6);
            client.sendFrame(refused, (byte) 7, 0, 0);
            // opCode 1 with data 5 and code 6 comes back as 11.
            assertEquals("MessageFrame[opCode=1, data=11, dataCode=6]", String.valueOf(served.poll(5000)));
            Object error = refused.poll(5000);
            assertInstanceOf(ErrorInfo.class, error);
            // opCode 7 makes the server send an error frame, which reaches the Session as an
            // ErrorInfo.
            assertTrue(((ErrorInfo) error).getMessage().contains("cannot serve opCode 7"));
            // The server sees a lone terminator first, then the connect, then the three messages
            // in the order sent.
            assertEquals(List.of("terminator", "connect true", "text hello", "frame 1", "frame 7"),
                         List.of(server.log.take(), server.log.take(), server.log.take(), server.log.take(), server.log.take()));
        }
    }

    @Test
    void connectionSilentFor40SecondsFailsEveryWaitingSession() throws Exception {
        // A silent server answers nothing, not even the connect.
        try (LinkServer server = new LinkServer(LinkServer.PROBE_REPLY, key, true)) {
            RequestSender client = client(settings(address(server.port())));
            Session first = new Session(), second = new Session();
            client.sendFrame(first, (byte) 1, 0, 0);
            client.sendFrame(second, (byte) 1, 0, 0);
            while (!"frame 1".equals(server.log.take())) ;
            while (!"frame 1".equals(server.log.take())) ;
            // Once both frames have reached the server, advancing Clock by 41 000 makes the link
            // count as dead, and every Session still waiting must get a ConnectionError saying so.
            Clock.advance(41_000);
            for (Session session : List.of(first, second)) {
                Object error = session.poll(10_000);
                assertInstanceOf(ConnectionError.class, error);
                assertTrue(((ConnectionError) error).getMessage().contains("seems to be dead"));
            }
        }
    }

    @Test
    void writeQueueBatchesFramesUnderHeadersAndSendsTerminatorWhenIdle() throws IOException {
        WriteQueue writer = new WriteQueue(new WorkLock());
        // Sequence 4 goes with a Session and 5 without; both go into one buffer.
        writer.enqueue(new Frame(new MessageFrame((byte) 1, 2, 3), new Session(), (short) 4));
        writer.enqueue(new Frame(new ServerRequest("hi"), null, (short) 5));
        ByteBuffer out = writer.fillBuffer();
        PingFrame header = PingFrame.read(out);
        // Each frame sits under its own header; size 10 is the MessageFrame body: a type byte, an
        // opCode byte and two ints.
        assertEquals(List.of(4, 10), List.of((int) header.getId(), header.getSize()));
        assertEquals("MessageFrame[opCode=1, data=2, dataCode=3]", new MessageFrame(out).toString());
        assertEquals(5, PingFrame.read(out).getId());
        assertEquals("ServerRequest[hi]", new ServerRequest(out).toString());
        assertFalse(out.hasRemaining());
        // Right after touch nothing is due; once Clock moves 21 000 on, an idle queue needs a
        // write, and that write is the single 0xFD terminator.
        writer.touch();
        assertFalse(writer.needsWrite());
        Clock.advance(21_000);
        assertTrue(writer.needsWrite());
        assertEquals(ByteBuffer.wrap(new byte[] {(byte) 0xfd}), writer.fillBuffer());
    }

    @Test
    void repliesAreMatchedBySequenceAndErrorFramesGiveErrorInfoOrResponse() throws Exception {
        // A real connected channel pair lets ReadHandler read the server's bytes as it would from
        // the link.
        try (ServerSocketChannel listener = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
             SocketChannel channel = SocketChannel.open(listener.getLocalAddress());
             SocketChannel server = listener.accept()) {
            DispatchJobQueue jobs = new DispatchJobQueue();
            Session[] sessions = {new Session(), new Session(), new Session()};
            // The assertions below show these get sequences 0, 1 and 2; replies then arrive for 1,
            // then 0, then 2.
            for (Session session : sessions) jobs.enqueue(new Frame(new MessageFrame((byte) 1, 0, 0), session, jobs.nextSequence()));
            // An ordinary reply for id 1, which reaches sessions[1] as a MessageFrame.
            server.write(ByteBuffer.wrap(LinkServer.frame(0, (short) 1, ByteBuffer.wrap(new byte[] {6, 1, 0, 0, 0, 9, 0, 0, 0, 0}))));
            // With the ERROR flag, a nonzero code gives the Session an ErrorInfo; a zero code, as
            // for id 2, gives a Response.
            server.write(ByteBuffer.wrap(LinkServer.frame(PingFrame.ERROR, (short) 0, response(1, "refused"))));
            server.write(ByteBuffer.wrap(LinkServer.frame(PingFrame.ERROR, (short) 2, response(0, "fine"))));
            // The reader is then run for as long as it still expects data.
            ReadHandler reader = new ReadHandler(new WriteQueue(new WorkLock()), jobs);
            while (reader.readMore()) reader.read(channel, 0);
            Object error = sessions[0].poll(0);
            assertInstanceOf(ErrorInfo.class, error);
            assertTrue(((ErrorInfo) error).getMessage().contains("Response[code=1, refused]"));
            assertEquals("MessageFrame[opCode=1, data=9, dataCode=0]", String.valueOf(sessions[1].poll(0)));
            assertEquals("Response[code=0, fine]", String.valueOf(sessions[2].poll(0)));
        }
    }

    private static ByteBuffer response(int code, String message) {
        // Same body as LinkServer's replies: a code byte, then the message string.
        ByteBuffer body = ByteBuffer.allocate(64).put((byte) code);
        BufferSerializer.putString(message, body);
        return body.flip();
    }
}
