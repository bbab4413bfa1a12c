/*
 * Pairs a host name with a port, and compares, hashes and prints by both. The address comes from a
 * DnsLookup kept per instance: resolve, under the instance monitor, starts one when there is none
 * or the current one has expired, and getAddress calls resolve before waiting on that lookup.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

/** A server's host and port; the host is looked up in the background (DnsLookup). */
public final class ServerAddress {
    private final String host;
    private final int port;
    private DnsLookup lookup;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** Starts a lookup unless a fresh one exists. */
    public synchronized void resolve() {
        if (lookup == null || lookup.isExpired()) lookup = new DnsLookup(host);
    }

    public InetAddress getAddress() throws UnknownHostException {
        DnsLookup current;
        synchronized (this) {
            resolve();
            current = lookup;
        }
        // The wait happens outside the monitor, so other threads are not held up while this one
        // blocks.
        return current.awaitAddress(3000);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ServerAddress && ((ServerAddress) other).host.equals(host)
               && ((ServerAddress) other).port == port;
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port);
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
