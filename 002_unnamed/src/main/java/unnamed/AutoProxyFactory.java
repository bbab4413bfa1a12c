package unnamed;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

/**
 * The system's own proxy settings, read by the JDK (java.net.useSystemProxies, set here unless
 * given; the JDK reads it once, when its default selector is first made). Null when they name no proxy.
 */
public final class AutoProxyFactory {
	public ProxySelector create() {
		if (System.getProperty("java.net.useSystemProxies") == null) System.setProperty("java.net.useSystemProxies", "true");
		ProxySelector selector = ProxySelector.getDefault();
		for (String probe : new String[] {"http://example.com/", "https://example.com/"}) {
			if (selector != null && !selector.select(URI.create(probe)).equals(List.of(Proxy.NO_PROXY))) return selector;
		}
		return null;
	}
}
