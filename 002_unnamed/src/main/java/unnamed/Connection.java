/*
 * Opens a non-blocking socket to one of the configured server addresses and then drives all
 * reading and writing on it through a selector. The constructor races the addresses against each
 * other: a channel is chosen only when its TCP connect has finished and its ConnectProbe has
 * passed, and every other channel is closed. After that, pump is called repeatedly. It flushes the
 * writer's buffer while the socket is writable, switches write interest on or off to match pending
 * output, passes readable data to the handler, and waits on the selector until neither side has
 * more work. wakeup breaks a pending select from another thread, and close releases the selector
 * and the socket.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Connection {

    private static final Logger LOG = LoggerFactory.getLogger(Connection.class);

    private SocketChannel channel;

    private Selector      selector;
    private ReadHandler   handler;
    private WriteQueue    writer;

    /**
     * Registered for both reads and writes; pump later switches the write bit on and off.
     */
    private SelectionKey  key;
    /**
     * Millisecond time of the last received data, returned by the handler; pump uses it to detect
     * a dead connection.
     */
    private long lastReceivedAt;

    public Connection(ReadHandler reader, WriteQueue writer,
                                final ClientConfig config) throws IOException {
        this(reader, writer, null, config);
    }

    protected Connection(ReadHandler reader, WriteQueue writer,
                                   ProxyConfig proxy, final ClientConfig config) throws IOException {
        this.handler = reader;
        this.writer = writer;
        channel = connectToAny(proxy, config.getAddresses());

        selector = Selector.open();
        key = channel.register(selector, SelectionKey.OP_READ
                                                  | SelectionKey.OP_WRITE);
        // Places a single terminator byte in the writer's buffer, and the first pump sends it;
        // appendTerminator asserts that the buffer holds no unsent bytes.
        writer.appendTerminator();
        LOG.info("Opened connection to " + channel.socket().getRemoteSocketAddress());
    }

    protected SocketChannel connectToAny(ProxyConfig proxy,
                                                   ServerAddress[] addresses) throws IOException {
        // Uses equals and hashCode of ServerAddress to drop duplicates, so each distinct address
        // is dialled at most once.
        Set<ServerAddress> addressSet = new HashSet<>();
        for (ServerAddress address : addresses) address.resolve();
        ConnectProbe[] probes = new ConnectProbe[addresses.length];
        SocketChannel[] channels = new SocketChannel[addresses.length];
        // Only the last resolution failure is kept. It is thrown only when no address resolved at
        // all.
        UnknownHostException unresolved = null;

        try {
            for (int i = 0; i < channels.length; i++) {
                ServerAddress address = addresses[i];
                try {
                    // Throws for an address that did not resolve. Its slot in channels stays null,
                    // and awaitConnection counts it as unfinished.
                    address.getAddress();
                } catch (UnknownHostException e) {
                    unresolved = e;
                    continue; // skip this channel
                }
                if (addressSet.add(address)) {
                    try {
                        channels[i] = openChannel(proxy, address);
                        // After each new channel is opened, every channel opened so far gets
                        // another 300 ms. Slower earlier ones keep connecting, and the first to
                        // pass its probe wins. If none does, the IOException is caught below and
                        // the next address is dialled. Example: with three addresses and a slow
                        // first server, the first gets 300 ms alone, then 300 ms more alongside
                        // the second, and so on.
                        int ix = awaitConnection(channels, probes, 300);
                        closeAllExcept(channels, ix);
                        return channels[ix];
                    } catch (ProxyException e) {
                        throw e; // the proxy refused us: it would refuse every address
                    } catch (IOException e) {
                        // try the next address
                    }
                }
            }
            // When no address resolved there is nothing to wait for.
            if (addressSet.isEmpty() && unresolved != null) throw unresolved;
            // Once every address has been dialled, all channels still in the race share up to 10 s
            // more.
            int ix = awaitConnection(channels, probes, 10_000);
            closeAllExcept(channels, ix);
            return channels[ix];
        } catch (IOException e) {
            // An index of -1 keeps nothing, so every channel opened here is closed before the
            // error propagates.
            closeAllExcept(channels, -1);
            throw e;
        }
    }

    /**
     * @param channels the channels that are connecting, {@code null} entries are skipped
     * @param probes   the probes belonging to the channels, created on demand
     * @param timeout  in millis
     * @return the index of the first channel whose probe completed
     */
    private static int awaitConnection(SocketChannel[] channels,
                                       ConnectProbe[] probes, long timeout) throws IOException {
        try {
            // Converts milliseconds to nanoseconds to compare with Clock.nanoTime differences; 300
            // becomes 300,000,000.
            timeout *= 1000000L;
            int canceled;
            int unfinished;
            IOException lastError = null;
            long start = Clock.nanoTime();
            do {
                canceled = 0;
                unfinished = 0;
                for (int i = 0; i < channels.length; i++) {
                    try {
                        // Null slots (unresolved, duplicate or not yet dialled) count as
                        // unfinished. Channels still connecting count as neither unfinished nor
                        // canceled, so they keep the loop going.
                        if (channels[i] == null) unfinished++;
                        else if (channels[i].finishConnect()) {
                            // Created the first time the connect has finished. Because the probes
                            // array comes from connectToAny, it keeps its progress across passes
                            // and across calls.
                            if (probes[i] == null) probes[i] = new ConnectProbe();
                            if (probes[i].tryComplete(channels[i])) {
                                LOG.debug("Connection established to {} ({})", describeChannels(channels[i]), i);
                                return i;
                            }
                        }
                    } catch (IOException e) {
                        lastError = e;
                        canceled++;
                    }
                }

                // Fails early when every slot is either null or failed and at least one really
                // failed. Example: at the first address with two more not yet dialled, a refused
                // connect gives 1 + 2 == 3, so the method throws and connectToAny moves on.
                if (canceled + unfinished == channels.length
                    && lastError != null) {
                    throw (IOException) new IOException("All " + canceled
                                                        + " attempts failed").initCause(lastError);
                }
                // An interrupt here surfaces as InterruptedException, which is turned into
                // InterruptedIOException below.
                Thread.sleep(10);
            } while ((Clock.nanoTime() - start) < timeout);
            // A timeout with no error at all means the channels were still connecting, so the
            // message lists them; otherwise the last real error is rethrown.
            if (lastError == null) {
                throw new IOException("Timeout "
                                      + (timeout / 1000000)
                                      + " ms while trying to connect to "
                                      + describeChannels(channels));
            }
            throw lastError;
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }

    /**
     * Joins the non-null channels with commas. An Error thrown by a channel's toString is replaced
     * by "(unknown)", so building a log message cannot fail.
     */
    private static String describeChannels(SocketChannel... channels) {
        StringBuilder description = new StringBuilder();
        if (channels != null) {
            boolean first = true;
            for (SocketChannel channel : channels) {
                if (channel != null) {
                    if (!first) description.append(", ");
                    String address;
                    try {
                        address = channel.toString();
                    } catch (Error e) {
                        address = "(unknown)";
                    }
                    description.append(address);
                    first = false;
                }
            }
        }
        return description.toString();
    }

    /**
     * Close failures are ignored because these channels are discarded anyway.
     */
    private static void closeAllExcept(SocketChannel[] channels, int keep) {
        for (int i = 0; i < channels.length; i++) if (i != keep && channels[i] != null) {
            try {
                channels[i].close();
            } catch (IOException ignored) {
            }
        }
    }

    protected SocketChannel openChannel(ProxyConfig proxy,
                                                  ServerAddress address) throws IOException {
        InetSocketAddress inetAddress = new InetSocketAddress(address.getAddress(),
                                                              address
                                                                            .getPort());
        LOG.info("trying to connect to " + inetAddress);
        SocketChannel channel = SocketChannel.open();
        // Non-blocking, so connect returns at once and completion is polled later with
        // finishConnect in awaitConnection.
        channel.configureBlocking(false);
        // Asks for four times the socket's current receive buffer size.
        channel.socket().setReceiveBufferSize(
                                              channel.socket().getReceiveBufferSize() << 2);
        channel.connect(inetAddress);
        return channel;
    }

    public final SocketAddress remoteAddress() {
        return channel.socket().getRemoteSocketAddress();
    }

    public final void pump() throws IOException, InterruptedException {
        // Resetting both timestamps at the start measures dead time and idleness from this call,
        // not from the previous one.
        lastReceivedAt = Clock.currentTimeMillis();
        writer.touch();
        boolean more;

        try {
            do {
                // isWritable reflects the ready set from the most recent select. A write returning
                // 0 means the socket's send buffer is full, so writing stops until the selector
                // reports writable again.
                while (writer.needsWrite() && key.isWritable()
                        && channel.write(writer.fillBuffer()) != 0) {
                    writer.touch(); // latest write was able to flush remaining pending data from buffer (!=0)
                }

                int interestOps = key.interestOps();
                boolean interestedInWrite = ((interestOps & SelectionKey.OP_WRITE) != 0);
                // XOR flips only the write bit, and only when it disagrees with the writer's need,
                // so the selector does not keep waking for a writable socket with nothing to send.
                // Example: with read and write interest and nothing pending, the interest becomes
                // read only.
                if (writer.needsWrite() != interestedInWrite) {
                    key.interestOps(interestOps ^ SelectionKey.OP_WRITE);
                }

                if (key.isReadable()) {
                    lastReceivedAt = handler.read(channel, lastReceivedAt);
                }
                more = handler.readMore() || writer.hasPending();
                // The loop ends once neither the handler expects more input nor the writer has
                // more output.
                if (!more) break; // fast shortcut
                // Blocks for up to 3 s, or until data is ready or wakeup is called.
                selector.select(3000L);
                // Thread.interrupted also clears the flag before the exception is thrown.
                if (Thread.interrupted()) throw new InterruptedException();
                long deadTime = Clock.currentTimeMillis() - lastReceivedAt;
                // Tolerates up to 40 s without received data. With selects of at most 3 s, the
                // check runs several times within that window.
                if (deadTime > 40000L) {
                    String msg = "Connection " + this + " seems to be dead, haven't received any data for the last " + deadTime + " ms.";
                    LOG.warn(msg);
                    throw new IOException(msg);
                }
            } while (more);
        } catch (CancelledKeyException e) {
            // A cancelled key (for example after close on another thread) is reported as an
            // ordinary IOException.
            throw new IOException("Shutdown " + e.getMessage());
        }
    }

    public final void wakeup() {
        selector.wakeup();
    }

    public final void close() throws IOException {
        // The selector is closed before the socket.
        selector.close();
        channel.close();
    }

    @Override
    public final String toString() {
        // Each lookup is guarded, so toString still works on a closed or broken connection.
        SocketAddress localAddress = null;
        try {
            localAddress = channel.socket().getLocalSocketAddress();
        } catch (Error ignore) {
        }
        SocketAddress remoteAddress = null;
        try {
            remoteAddress = channel.socket().getRemoteSocketAddress();
        } catch (Error ignore) {
        }
        String readable;
        try {
            readable = String.valueOf(key.isReadable());
        } catch (CancelledKeyException e) {
            readable = "false (key cancelled)";
        }
        return "bound from "
               + localAddress
               + " to "
               + remoteAddress
               + ", writeMore: "
               + writer.hasPending()
               + ", readMore:"
               + handler.readMore()
               + ", isReadable="
               + readable;
    }

}
