/*
 * Holds at most one Connection at a time and decides how to open it: directly, through the
 * configured proxy with a direct fallback, and last through proxies auto-detected from several
 * sources. A failed connect or pump is recorded as a ConnectionError, and until that error expires
 * getConnection rethrows it instead of dialling again. A successful pump stamps lastConnectedAt,
 * which disconnectIfStale and timeUntilStale measure against a 30 s window. startConnect, guarded
 * by an atomic flag, queues the connect request on the writer and gives the reader its response
 * handler; getConnection clears both once a new connection exists.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.UnresolvedAddressException;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionManager implements Transport {

    private static final Logger LOG = LoggerFactory.getLogger(ConnectionManager.class);

    private final ClientConfig    config;

    private Connection      connection;

    /**
     * True from startConnect until getConnection opens a new connection; compareAndSet lets only
     * one connect request be queued.
     */
    private final AtomicBoolean connecting = new AtomicBoolean();

    /**
     * nanoTime of the last pump that returned normally; the staleness checks measure from it.
     */
    private long lastConnectedAt;
    private long connectStartedAt;

    private ConnectionError              lastError;

    private SocketAddress        lastAddress;
    /**
     * Static, so attempts are counted across all instances, fallbacks included.
     */
    private static int connectAttempts = 0;

    public ConnectionManager(final ClientConfig config) {
        this.config = config;
    }

    public final Connection getConnection(final WriteQueue writer,
                                                final ReadHandler reader) {
        if (connection == null) {
            // Cleared first so that a failed attempt cannot leave the previous address behind. The
            // new value is used in pump's error message.
            lastAddress = null;
            connection = connectInternal(writer, reader);
            lastAddress = connection.remoteAddress();
            connecting.set(false);
            writer.clearSink();
            reader.setResponseHandler(null);
        }
        return connection;
    }

    private Connection connectInternal(WriteQueue writer,
                                                 ReadHandler reader) {
        ConnectionError lastError;
        // An unexpired error is rethrown without dialling, so repeated calls do not reconnect
        // until the error expires.
        if ((lastError = this.getError()) != null)
            throw lastError;
        IOException lastException = null;
        ProxyConfig proxy;
        try {
            connectStartedAt = Clock.nanoTime();
            proxy = this.config.getProxy();
            try {
                connectAttempts++;
                // With no proxy, or a disabled one, the connection is made directly.
                if (proxy == null || !proxy.isEnabled()) {
                    return new Connection(reader, writer,
                                                      this.config);
                }
                try {
                    return new ProxiedConnection(
                                                         reader, writer,
                                                         proxy, this.config);
                } catch (IOException e) {
                    // The proxy failed, so a direct connection is tried. If it works, the proxy is
                    // disabled and saved so later attempts go direct. If it also fails, the outer
                    // catch records the error and the proxy stays enabled.
                    connectAttempts++;
                    Connection con = new Connection(
                                                            reader, writer,
                                                            this.config);
                    try {
                        proxy.disable();
                        proxy.save();
                    } catch (IOException e0) {
                        LOG.error("Could not save proxy settings");
                    }
                    return con;
                }
            } catch (IOException e) {
                lastException = e;
            }
            // Auto-detection runs only after the earlier attempts failed. Only a ProxyException
            // replaces the saved exception; other IOExceptions keep the earlier one.
            if ((proxy != null && proxy.isAutoDetect())) {
                try {
                    connectAttempts++;
                    return connectViaProxy(reader, writer, proxy);
                } catch (ProxyException e) {
                    lastException = e;
                } catch (IOException ignore) {
                }
            }
        } catch (UnresolvedAddressException e) {
            throw recordError(new ConnectionError(e));
        } catch (ConnectFailure e) {
            throw recordError(new ConnectionError(e));
        }
        // Reached when every path failed. Recording the error makes later getConnection calls
        // rethrow it until it expires.
        throw recordError(new ConnectionError(
                                                      "Could not connect to " + this.config.getServerName(),
                                                      lastException));
    }

    private Connection connectViaProxy(
                                              ReadHandler reader, WriteQueue writer,
                                              ProxyConfig proxy) throws IOException {

        // Proxy sources are queried in order: Java, Firefox, IE when enabled, the OS default, then
        // environment variables. Proxies are chosen for an https URI built from the first
        // configured host.
        boolean enableIe = proxy.isIeEnabled();
        ProxySelectorBuilder builder = new ProxySelectorBuilder();
        builder.add(ProxySource.JAVA);
        builder.add(ProxySource.FIREFOX);
        if (enableIe) builder.add(ProxySource.IE);
        builder.add(ProxySource.OS_DEFAULT);
        builder.add(ProxySource.ENV_VAR);
        ProxySelector proxySelector = builder.build();
        URI uri;
        IOException lastException = new IOException("no proxy found");

        if (proxySelector != null) {
            try {
                uri = new URI("https://"
                              + config.getAddresses()[0].getHost());
                for (Proxy p : proxySelector.select(uri)) {
                    LOG.debug("found proxy setting: {}", p);
                    // Direct entries, non-socket addresses and the proxy already tried (equal
                    // configuration) are skipped.
                    if (p.equals(Proxy.NO_PROXY)) continue;
                    if (!(p.address() instanceof InetSocketAddress))
                        continue;
                    ProxyConfig newConf = proxy
                                                       .withAddress((InetSocketAddress) p.address());
                    if (proxy.equals(newConf)) continue;
                    try {
                        ProxiedConnection connection =
                                new ProxiedConnection(
                                                              reader, writer,
                                                              newConf, config);
                        try {
                            // Saving makes the working proxy the configured one for later
                            // connects; a failed save is only logged.
                            newConf.save();
                        } catch (IOException e) {
                            LOG.error("Could not save settings");
                        }
                        return connection;
                    } catch (IOException e) {
                        // Once a ProxyException is stored it is kept over later plain
                        // IOExceptions, so the caller sees the proxy refusal. Otherwise the "no
                        // proxy found" default is replaced.
                        if (!(lastException instanceof ProxyException))
                            lastException = e;
                        LOG.debug(
                                              "Error trying internet proxy");
                    }
                }
            } catch (URISyntaxException e1) {
                throw new RuntimeException(e1);
            }
        }
        throw lastException;
    }

    /**
     * Returns its argument so callers can write throw recordError(...).
     */
    private synchronized ConnectionError recordError(ConnectionError error) {
        lastError = error;
        return lastError;
    }

    public final synchronized ConnectionError getError() {
        // Expired errors are dropped lazily, when they are next read.
        if (lastError != null && lastError.isExpired()) lastError = null;
        return lastError;
    }

    public final void wakeup() {
        if (connection != null) connection.wakeup();
    }

    public final boolean isBound() {
        return (connection != null);
    }

    /**
     * SneakyThrows lets pump throw the checked InterruptedException without declaring it.
     * Interrupt-related IOExceptions become InterruptedException and are not recorded; any other
     * IOException is recorded with the last remote address.
     */
    @SneakyThrows
    public final void pump() {
        try {
            connection.pump();
            lastConnectedAt = Clock.nanoTime();
        } catch (InterruptedIOException e) {
            throw (InterruptedException) new InterruptedException()
                                                                    .initCause(e);
        } catch (ClosedByInterruptException e) {
            throw (InterruptedException) new InterruptedException()
                                                                    .initCause(e);
        } catch (IOException e) {
            throw recordError(new ConnectionError(
                                                          "Last connected to: " + lastAddress,
                                                          e));
        }
    }

    public final void disconnectIfStale() {
        // reconnect after 30 seconds (in nanos) without a successful pump
        if (Clock.nanoTime() - lastConnectedAt > 30000000000L) {
            disconnect();
        }
    }

    public final void disconnect() {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
                LOG.error("Error on closing channel="
                                         + connection);
            } finally {
                // The finally block clears the field even when close fails, so the next
                // getConnection reconnects.
                connection = null;
            }
        }
    }

    public final long timeUntilStale() {
        if (connection == null) return 0;
        // Milliseconds left in the 30 s window plus 100 ms. Example: last pump 10 s ago gives
        // (30e9 - 10e9) / 1e6 + 100 = 20100. When already stale it returns 1, and 0 when unbound.
        long millis = ((30000000000L - (Clock.nanoTime() - lastConnectedAt)) / 1_000_000L) + 100L;
        return (millis > 0 ? millis : 1);
    }

    @Override
    public final String toString() {
        // Copied to a local so that the null check and the toString call use the same reference.
        Connection connection = this.connection;
        return (connection == null ? "not bound" : connection.toString())
               + ", "
               + lastError
               + ", last channel creation: "
               + ((Clock.nanoTime() - connectStartedAt) / 1_000_000L)
                                                           ;
    }

    public final void startConnect(WriteQueue writer, ReadHandler reader) {
        if (connecting.compareAndSet(false, true)) {
            Destination destination = config.getDestination();
            ResponseHandler handler = ResponseHandler.create();
            writer.startRequest(destination, config.getRetryPath(), handler);
            reader.setResponseHandler(handler);
        }
    }

}
