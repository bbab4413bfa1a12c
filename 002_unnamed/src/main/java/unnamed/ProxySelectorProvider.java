/*
 * Builds a java.net.ProxySelector from proxy preferences that are read through a resolver chosen
 * for the platform. The constructor picks WindowsProxyResolver when the current platform is WIN
 * and DefaultProxyResolver otherwise. getProxySelector loads the properties through that resolver
 * and switches on network.proxy.type to choose an automatic, direct, browser, per-protocol fixed
 * or PAC-based selector. Any non-null result is wrapped in a NoProxyFilterSelector when a
 * non-blank exclusion list is set.
 */
package unnamed;

import java.io.IOException;
import java.net.ProxySelector;
import java.util.Properties;

public final class ProxySelectorProvider implements ProxySelectorSource {
	/**
	 * Set once by the constructor and used by loadProperties as the only source of settings.
	 */
	private ProxyResolver delegate;

	public ProxySelectorProvider() {
		Platform os = OperatingSystem.current();
		if (os == Platform.WIN) {
			delegate = new WindowsProxyResolver();
		} else {
			delegate = new DefaultProxyResolver();
		}
	}

	@Override
	public final ProxySelector getProxySelector() throws ProxyException {
		ProxySelector value = null;
		Properties properties = loadProperties();
		// A missing type defaults to -1, which takes the automatic branch. A non-numeric value
		// throws NumberFormatException. Any value outside -1 to 4 falls to default and yields
		// null.
		int type = Integer.parseInt(properties.getProperty("network.proxy.type", "-1"));
		switch (type) {
			case -1: {
				value = new AutoProxyFactory().create();
				break;
			}
			case 0: {
				value = DirectProxyFactory.create();
				break;
			}
			case 4: {
				value = new BrowserProxyFactory().create();
				break;
			}
			case 1: {
				// user provided settings
				boolean shareHttp = "true".equals(properties.getProperty("network.proxy.share_proxy_settings", "false").toLowerCase());
				String proxyHost = properties.getProperty("network.proxy.http", null);
				int proxyPort = Integer.parseInt(properties.getProperty("network.proxy.http_port", "0"));

				// With no HTTP host, the whole manual branch yields null, even when ftp or ssl
				// hosts are set. The HTTP port is not checked, so a missing port stays 0.
				if (proxyHost == null) {
					value = null;
					break;
				}
				// http proxy
				FixedProxySelector http = new FixedProxySelector(proxyHost, proxyPort);
				// With sharing on, the single HTTP selector serves every protocol and the
				// per-protocol entries below are never built.
				if (shareHttp) {
					value = http;
					break;
				}

				ProtocolProxySelector selector = new ProtocolProxySelector();
				selector.put("http", http);

                // ftp proxy
				proxyHost = properties.getProperty("network.proxy.ftp", null);
				proxyPort = Integer.parseInt(properties.getProperty("network.proxy.ftp_port", "0"));

				// Each extra protocol gets an entry only when both its host and a nonzero port are
				// set. For example, an ftp host with no ftp_port leaves ftp out of the selector.
				if (proxyHost != null && proxyPort != 0) {
					selector.put("ftp", new FixedProxySelector(proxyHost, proxyPort));
				}


                // ssl proxy
				proxyHost = properties.getProperty("network.proxy.ssl", null);
				proxyPort = Integer.parseInt(properties.getProperty("network.proxy.ssl_port", "0"));

				if (proxyHost != null && proxyPort != 0) {
					selector.put("https", new FixedProxySelector(proxyHost, proxyPort));
					// The ssl host and port serve both https and sftp.
					selector.put("sftp", new FixedProxySelector(proxyHost, proxyPort));
				}

                // gopher proxy
				proxyHost = properties.getProperty("network.proxy.gopher", null);
				proxyPort = Integer.parseInt(properties.getProperty("network.proxy.gopher_port", "0"));

				if (proxyHost != null && proxyPort != 0) {
					selector.put("gopher", new FixedProxySelector(proxyHost, proxyPort));
				}

				value = selector;
				break;
			}
			case 2: {
				// auto proxy configuration
				String pacUrl = properties.getProperty("network.proxy.autoconfig_url", "");
				value = new PacProxySelector(new PacScript(pacUrl));
				break;
			}
			// Type 3 gives the same direct selector as type 0.
			case 3:
			{
				value = DirectProxyFactory.create();
				break;
			}
			default: {
				break;
			}
		}
		String noProxies = properties.getProperty("network.proxy.no_proxies_on", null);
		// The exclusion filter is only laid over a chosen proxy; a null result stays null.
		if (value != null && noProxies != null && noProxies.trim().length() > 0) {
			value = new NoProxyFilterSelector(noProxies, value);
		}
		return value;
	}

    // load the proxy-related preferences through the resolver
	private Properties loadProperties() throws ProxyException {
		try {
			return PropertiesLoader.load(delegate);
		} catch (IOException e) {
			// Loading failures reach callers only as ProxyException.
			throw new ProxyException(e);
		}
	}
}
