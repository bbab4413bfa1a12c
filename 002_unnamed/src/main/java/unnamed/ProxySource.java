package unnamed;

import java.net.ProxySelector;
import java.net.URI;

/** The places proxy settings are searched in; each gives null when it has none. */
public enum ProxySource implements ProxySelectorSource {
	/** The JVM's http(s).proxyHost/Port and http.nonProxyHosts, through the JDK's selector. */
	JAVA {
		@Override
		public ProxySelector getProxySelector() {
			return System.getProperty("http.proxyHost") != null || System.getProperty("https.proxyHost") != null ? ProxySelector.getDefault() : null;
		}
	},
	FIREFOX {
		@Override
		public ProxySelector getProxySelector() throws ProxyException {
			return new ProxySelectorProvider().getProxySelector();
		}
	},
	/** Windows' Internet settings, which the JDK reads there as the system's; none elsewhere. */
	IE {
		@Override
		public ProxySelector getProxySelector() {
			return OperatingSystem.current() == Platform.WIN ? new AutoProxyFactory().create() : null;
		}
	},
	OS_DEFAULT {
		@Override
		public ProxySelector getProxySelector() {
			return new AutoProxyFactory().create();
		}
	},
	/** http_proxy, https_proxy ("[http://]host[:port]") and no_proxy. */
	ENV_VAR {
		@Override
		public ProxySelector getProxySelector() {
			ProtocolProxySelector selector = null;
			for (String scheme : new String[] {"http", "https"}) {
				String value = System.getenv(scheme + "_proxy");
				if (value == null || value.isBlank()) continue;
				URI uri = URI.create(value.contains("://") ? value.trim() : "http://" + value.trim());
				if (selector == null) selector = new ProtocolProxySelector();
				selector.put(scheme, new FixedProxySelector(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort()));
			}
			String noProxy = System.getenv("no_proxy");
			return selector == null || noProxy == null || noProxy.isBlank() ? selector : new NoProxyFilterSelector(noProxy, selector);
		}
	}
}
