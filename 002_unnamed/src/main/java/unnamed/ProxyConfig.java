/*
 * Holds one proxy setting read from properties and can write it back to the file it came from.
 * Everything is fixed at construction except the enabled flag, which disable clears. withAddress
 * derives an enabled copy pointing elsewhere. save merges host, port and enabled into the file's
 * current settings.
 */
package unnamed;

import java.io.IOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;

/** The internet proxy of a ClientConfig; save writes it back to the settings file (keys proxy.*). */
public final class ProxyConfig {
    private final Path file;
    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private boolean enabled;
    private final boolean autoDetect;
    private final boolean ieEnabled;

    /**
     * The port defaults to 8080 and is trimmed; a non-numeric value throws NumberFormatException.
     * Enabled defaults to whether proxy.host is set, so a file holding only proxy.host=h gives an
     * enabled proxy.
     */
    ProxyConfig(Path file, Properties settings) {
        this(file, settings.getProperty("proxy.host"), Integer.parseInt(settings.getProperty("proxy.port", "8080").trim()),
             settings.getProperty("proxy.user"), settings.getProperty("proxy.password"),
             Boolean.parseBoolean(settings.getProperty("proxy.enabled", String.valueOf(settings.getProperty("proxy.host") != null))),
             Boolean.parseBoolean(settings.getProperty("proxy.autodetect")), Boolean.parseBoolean(settings.getProperty("proxy.ie")));
    }

    private ProxyConfig(Path file, String host, int port, String username, String password, boolean enabled,
                        boolean autoDetect, boolean ieEnabled) {
        this.file = file;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.enabled = enabled;
        this.autoDetect = autoDetect;
        this.ieEnabled = ieEnabled;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isEnabled() {
        // A config without a host never reports enabled, whatever the flag says.
        return enabled && host != null;
    }

    public void disable() {
        enabled = false;
    }

    public boolean isAutoDetect() {
        return autoDetect;
    }

    public boolean isIeEnabled() {
        return ieEnabled;
    }

    /** This proxy's settings with another proxy address, enabled. */
    public ProxyConfig withAddress(InetSocketAddress address) {
        // getHostString returns the name or literal the address was made with, with no reverse
        // lookup. Credentials and flags carry over.
        return new ProxyConfig(file, address.getHostString(), address.getPort(), username, password, true, autoDetect, ieEnabled);
    }

    public void save() throws IOException {
        // Starts from the settings ClientConfig.read returns for the file and stores the whole set
        // back. Only host, when set, plus port and enabled are overwritten.
        Properties settings = ClientConfig.read(file);
        if (host != null) settings.setProperty("proxy.host", host);
        settings.setProperty("proxy.port", String.valueOf(port));
        settings.setProperty("proxy.enabled", String.valueOf(enabled));
        try (Writer out = Files.newBufferedWriter(file)) {
            settings.store(out, null);
        }
    }

    @Override
    public boolean equals(Object other) {
        // Compares host, port and credentials, not the file or the flags.
        if (!(other instanceof ProxyConfig)) return false;
        ProxyConfig that = (ProxyConfig) other;
        return Objects.equals(host, that.host) && port == that.port && Objects.equals(username, that.username)
               && Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        // Leaves out the password, which still gives equal configs equal hashes.
        return Objects.hash(host, port, username);
    }
}
