/*
 * Turns a PAC script's answer string into an ordered proxy list for each URI. Entries that are
 * malformed or unknown are skipped. An answer with no usable entries falls back to a direct
 * connection.
 */
package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** Proxies as a PAC script names them: "PROXY h:p", "SOCKS h:p" or "DIRECT", separated by semicolons. */
public final class PacProxySelector extends ProxySelector {
	private final PacScript script;

	public PacProxySelector(PacScript script) {
		this.script = script;
	}

	@Override
	public List<Proxy> select(URI uri) {
		List<Proxy> proxies = new ArrayList<>();
		for (String entry : script.findProxyForURL(uri).split(";")) {
			String[] parts = entry.trim().split("\\s+");
			// For "PROXY h:8080", the parts are ["PROXY", "h:8080"] and the kind is "PROXY". A
			// "SOCKS5" kind also starts with SOCKS and becomes a SOCKS proxy.
			String kind = parts[0].toUpperCase();
			// A colon after index 0 requires a non-empty host. A non-numeric port makes parseInt
			// throw.
			if (parts.length == 2 && parts[1].lastIndexOf(':') > 0 && (kind.startsWith("PROXY") || kind.startsWith("HTTP") || kind.startsWith("SOCKS"))) {
				int colon = parts[1].lastIndexOf(':');
				SocketAddress address = InetSocketAddress.createUnresolved(parts[1].substring(0, colon), Integer.parseInt(parts[1].substring(colon + 1)));
				proxies.add(new Proxy(kind.startsWith("SOCKS") ? Proxy.Type.SOCKS : Proxy.Type.HTTP, address));
			} else if (kind.equals("DIRECT")) {
				proxies.add(Proxy.NO_PROXY);
			}
		}
		// Gives a direct connection when every entry was skipped, so the list is never empty.
		if (proxies.isEmpty()) proxies.add(Proxy.NO_PROXY);
		return proxies;
	}

	/**
	 * Failures are not reported back to the script.
	 */
	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
	}
}
