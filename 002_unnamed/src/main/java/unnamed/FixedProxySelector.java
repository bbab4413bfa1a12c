package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

/** Always the one HTTP proxy at host:port (left unresolved, as the JDK's own selector does). */
public final class FixedProxySelector extends ProxySelector {
	private final List<Proxy> proxies;

	public FixedProxySelector(String host, int port) {
		proxies = List.of(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port)));
	}

	@Override
	public List<Proxy> select(URI uri) {
		return proxies;
	}

	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
	}
}
