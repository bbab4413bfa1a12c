/*
 * Routes each URI to the selector registered for its scheme, ignoring case. Unregistered schemes
 * get a direct connection, and connection failures are not passed on.
 */
package unnamed;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One selector per URI scheme; schemes without one go direct. */
public final class ProtocolProxySelector extends ProxySelector {
	private final Map<String, ProxySelector> selectors = new HashMap<>();

	public void put(String scheme, ProxySelector selector) {
		// Lower-casing here and in select makes "HTTP" and "http" share an entry. A second put for
		// a scheme replaces the first.
		selectors.put(scheme.toLowerCase(), selector);
	}

	@Override
	public List<Proxy> select(URI uri) {
		// A URI without a scheme is looked up as "null", so it normally goes direct.
		ProxySelector selector = selectors.get(String.valueOf(uri.getScheme()).toLowerCase());
		return selector == null ? List.of(Proxy.NO_PROXY) : selector.select(uri);
	}

	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
	}
}
