/*
 * The client's settings, read from a properties file:
 *   server.name=Example                  (for messages)
 *   server.addresses=host:port, host:port (tried in this order)
 *   server.key=<hex>                     (the server's RSA public key, X.509 DER)
 *   server.retrypath=...                 (optional)
 *   proxy.host, proxy.port, proxy.user, proxy.password, proxy.enabled, proxy.autodetect, proxy.ie (optional)
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class ClientConfig {
    private final ServerAddress[] addresses;
    private final ProxyConfig proxy;
    private final String serverName;
    private final Destination destination;
    private final String retryPath;

    /**
     * Entries are split on commas with any spaces around them and each at its last colon, so
     * "h1:80, h2:81" gives (h1, 80) and (h2, 81). Every entry needs a colon and a numeric port,
     * otherwise the constructor throws.
     */
    private ClientConfig(Path file, Properties settings) {
        String[] hostPorts = settings.getProperty("server.addresses", "").trim().split("\\s*,\\s*");
        addresses = new ServerAddress[hostPorts.length];
        for (int i = 0; i < hostPorts.length; i++) {
            int colon = hostPorts[i].lastIndexOf(':');
            addresses[i] = new ServerAddress(hostPorts[i].substring(0, colon), Integer.parseInt(hostPorts[i].substring(colon + 1)));
        }
        // A proxy config is made when a proxy host is set or autodetect is "true"; otherwise
        // getProxy returns null.
        boolean hasProxy = settings.getProperty("proxy.host") != null || Boolean.parseBoolean(settings.getProperty("proxy.autodetect"));
        proxy = hasProxy ? new ProxyConfig(file, settings) : null;
        // Without server.name the first host:port entry names the server.
        serverName = settings.getProperty("server.name", hostPorts[0]);
        byte[] key = BufferSerializer.hexToBytes(settings.getProperty("server.key", "").trim());
        // Destination.decode reads bytes 1, 0, 0, then a two-byte key length, then the key: 5
        // header bytes, so a 294-byte key gives a 299-byte buffer. flip makes it readable from the
        // start.
        ByteBuffer encoded = ByteBuffer.allocate(5 + key.length).put((byte) 1).put((byte) 0).put((byte) 0);
        destination = Destination.decode(encoded.putShort((short) key.length).put(key).flip());
        // Null when the setting is absent.
        retryPath = settings.getProperty("server.retrypath");
    }

    public static ClientConfig load(Path file) throws IOException {
        return new ClientConfig(file, read(file));
    }

    /** The settings file's properties; ProxyConfig.save reads them to write its own back. */
    static Properties read(Path file) throws IOException {
        Properties settings = new Properties();
        // Files.newBufferedReader decodes the file as UTF-8; the reader is closed once load has
        // read it.
        try (Reader in = Files.newBufferedReader(file)) {
            settings.load(in);
        }
        return settings;
    }

    public ServerAddress[] getAddresses() {
        return addresses;
    }

    public ProxyConfig getProxy() {
        return proxy;
    }

    public String getServerName() {
        return serverName;
    }

    public Destination getDestination() {
        return destination;
    }

    public String getRetryPath() {
        return retryPath;
    }
}
