/*
 * Builds a ProxySelector that answers every URI with NO_PROXY, so every connection goes directly.
 */
package unnamed;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

/** A selector that always connects directly. */
public final class DirectProxyFactory {
	public static ProxySelector create() {
		return new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return List.of(Proxy.NO_PROXY);
			}

			// With no proxy in use there is nothing to drop or retry, so failures are ignored.
			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		};
	}
}
