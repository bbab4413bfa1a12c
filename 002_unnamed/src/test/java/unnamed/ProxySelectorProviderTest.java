/*
 * These tests check how ProxySelectorProvider turns Firefox proxy preferences into a
 * ProxySelector. Each case writes a profile into a temporary user.home with profile(), creates a
 * new provider and compares the selector's list for one URI with lists built from http() or
 * DIRECT. The cases cover proxy types 0 and 3 (direct), 1 (per-scheme or shared manual proxies), 2
 * (a PAC script) and 4 (WPAD), an unset type that falls back to JVM properties, no-proxy matching,
 * and which profile profiles.ini selects. user.home is set before each test and system properties
 * are restored after it.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProxySelectorProviderTest {
	/**
	 * This is the list a selector returns for a direct connection: one element, Proxy.NO_PROXY.
	 */
	static final List<Proxy> DIRECT = List.of(Proxy.NO_PROXY);

	@TempDir
	Path home;

	private final Properties saved = (Properties) System.getProperties().clone();

	@BeforeEach
	void pointHome() {
		System.setProperty("user.home", home.toString());
	}

	@AfterEach
	void restore() {
		System.setProperties(saved);
	}

	/** Writes a Firefox profile under home with the given network.proxy.* key/value pairs. */
	static void profile(Path home, String... prefs) throws IOException {
		Path dir = Files.createDirectories(home.resolve(".mozilla/firefox/p1.default"));
		// Profile1 is listed first but its folder is never created. The tests pass only if the
		// provider takes the Default=1 section, p1.default, which is where prefs.js is written.
		Files.writeString(dir.resolveSibling("profiles.ini"), "[General]\nStartWithLastProfile=1\n\n[Profile1]\nName=old\nIsRelative=1\nPath=old\n\n"
				+ "[Profile0]\nName=default\nIsRelative=1\nPath=p1.default\nDefault=1\n");
		StringBuilder js = new StringBuilder("// Mozilla User Preferences\nuser_pref(\"browser.startup.page\", 3);\n");
		// prefs is read as key/value pairs; an odd count throws on prefs[i + 1].
		for (int i = 0; i < prefs.length; i += 2) {
			// Digits and booleans are written bare and anything else is quoted. So ("http_port",
			// "3128") becomes user_pref("network.proxy.http_port", 3128); and ("http", "fx.test")
			// becomes user_pref("network.proxy.http", "fx.test");.
			String value = prefs[i + 1].matches("\\d+|true|false") ? prefs[i + 1] : "\"" + prefs[i + 1] + "\"";
			js.append("user_pref(\"network.proxy.").append(prefs[i]).append("\", ").append(value).append(");\n");
		}
		// writeString overwrites the file, so each call replaces the earlier prefs and
		// profiles.ini, and one test can select several times with different prefs.
		Files.writeString(dir.resolve("prefs.js"), js);
	}

	static Proxy http(String host, int port) {
		// createUnresolved avoids a DNS lookup. A resolved and an unresolved address are never
		// equal, so these assertions also require the selector to return unresolved addresses.
		return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
	}

	private List<Proxy> select(String uri, String... prefs) throws IOException {
		profile(home, prefs);
		// A new provider is created on each call, so it reads the profile just written.
		return new ProxySelectorProvider().getProxySelector().select(URI.create(uri));
	}

	@Test
	void directTypes() throws IOException {
		assertEquals(DIRECT, select("http://server.test", "type", "0", "http", "proxy.test", "http_port", "1"));
		assertEquals(DIRECT, select("http://server.test", "type", "3", "http", "proxy.test", "http_port", "1"));
	}

	@Test
	void perSchemeProxiesWhenNotShared() throws IOException {
		String[] prefs = {"type", "1", "http", "h.test", "http_port", "1", "ftp", "f.test", "ftp_port", "2", "ssl", "s.test", "ssl_port", "3", "gopher", "g.test", "gopher_port", "4"};
		assertEquals(List.of(http("h.test", 1)), select("http://a.test", prefs));
		assertEquals(List.of(http("f.test", 2)), select("ftp://a.test", prefs));
		assertEquals(List.of(http("s.test", 3)), select("https://a.test", prefs));
		// sftp uses the ssl proxy. ws has no matching pref, so it goes direct.
		assertEquals(List.of(http("s.test", 3)), select("sftp://a.test", prefs));
		assertEquals(List.of(http("g.test", 4)), select("gopher://a.test", prefs));
		assertEquals(DIRECT, select("ws://a.test", prefs));
		profile(home, "type", "1", "ssl", "s.test", "ssl_port", "3");
		// With a manual type but only an ssl proxy and no http proxy, the provider returns no
		// selector.
		assertNull(new ProxySelectorProvider().getProxySelector());
	}

	@Test
	void pacScriptGivesSeveralEntriesAndDirect() throws IOException {
		Path pac = Files.writeString(home.resolve("proxy.pac"), "function FindProxyForURL(url, host) {\n"
				+ "  if (isPlainHostName(host) || dnsDomainIs(host, '.intra.test') || isInNet('10.1.2.3', '192.168.0.0', '255.255.0.0')) return 'DIRECT';\n"
				+ "  if (shExpMatch(url, '*/pac/*') && dnsDomainLevels(host) == 2 && isInNet('10.1.2.3', '10.0.0.0', '255.0.0.0')"
				+ " && localHostOrDomainIs('www', 'www.a.test') && isResolvable('127.0.0.1') && myIpAddress() != null)\n"
				+ "    return 'PROXY a.test:1; SOCKS b.test:2; DIRECT';\n"
				+ "  return 'PROXY c.test:3';\n}\n");
		String url = pac.toUri().toString();
		List<Proxy> several = List.of(http("a.test", 1), new Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved("b.test", 2)), Proxy.NO_PROXY);
		// The three entries of the PAC result keep their order and map to HTTP, SOCKS and
		// NO_PROXY.
		assertEquals(several, select("http://www.example.test/pac/x", "type", "2", "autoconfig_url", url));
		// /other fails the shExpMatch test, so the script returns its last line.
		assertEquals(List.of(http("c.test", 3)), select("http://www.example.test/other", "type", "2", "autoconfig_url", url));
		// "intranet" has no dot, so isPlainHostName is true. In the next case, w.intra.test
		// matches dnsDomainIs.
		assertEquals(DIRECT, select("http://intranet/pac/x", "type", "2", "autoconfig_url", url));
		assertEquals(DIRECT, select("http://w.intra.test/pac/x", "type", "2", "autoconfig_url", url));
	}

	@Test
	void wpadFindsNoneWithoutDomain() throws IOException {
		// Only runs where the host has no DNS domain, so no wpad.<domain> is ever looked up.
		assumeFalse(InetAddress.getLocalHost().getCanonicalHostName().contains("."));
		profile(home, "type", "4");
		assertNull(new ProxySelectorProvider().getProxySelector());
	}

	@Test
	void unsetTypeUsesSystemSettingsThroughJdk() throws IOException {
		System.setProperty("http.proxyHost", "jvm.test");
		System.setProperty("http.proxyPort", "8081");
		// No type pref is written, so the http and http_port prefs are not used; the JVM property
		// http.proxyHost decides.
		assertEquals(List.of(http("jvm.test", 8081)), select("http://a.test", "http", "ignored.test", "http_port", "1"));
	}

	@Test
	void noProxyListMatchModes() throws IOException {
		// The list has an empty first entry and spaces around entries. According to the asserts
		// below, "intra*" matches intra7.test, "*.local" matches a.local but not a.local.test,
		// ".corp.test" matches x.corp.test, "db*.lan" does not match db7.lan.test, and "localhost"
		// matches b.localhost but not mylocalhost. A port in the URI does not stop a match.
		String[] prefs = {"type", "1", "http", "p.test", "http_port", "1", "share_proxy_settings", "true", "no_proxies_on", ", intra*, *.local, .corp.test, db*.lan, localhost"};
		for (String host : new String[] {"intra7.test", "a.local", "x.corp.test", "db7.lan", "localhost", "b.localhost"}) {
			assertEquals(DIRECT, select("http://" + host + ":8080/", prefs), host);
		}
		for (String host : new String[] {"www.test", "a.local.test", "db7.lan.test", "mylocalhost"}) {
			assertEquals(List.of(http("p.test", 1)), select("http://" + host, prefs), host);
		}
		// no host to match: the rules pass it on
		assertEquals(List.of(http("p.test", 1)), select("file:///tmp/x", prefs));
	}

	@Test
	void profileInUseOrMissingProfileFails() throws IOException {
		// No profiles.ini exists yet, so getProxySelector throws.
		assertThrows(ProxyException.class, () -> new ProxySelectorProvider().getProxySelector());
		// Firefox 67+: the [Install...] section names the profile in use; the Default=1 one is stale
		Path inUse = Files.createDirectories(home.resolve(".mozilla/firefox/p2.release"));
		Files.writeString(inUse.resolve("prefs.js"), "user_pref(\"network.proxy.type\", 0);\n");
		Path ini = home.resolve(".mozilla/firefox/profiles.ini");
		for (String path : new String[] {"p2.release", inUse.toString()}) {
			profile(home, "type", "1", "http", "p.test", "http_port", "1");
			// The appended Install section names p2.release, first as a relative path and then as
			// an absolute one. Its type 0 gives DIRECT even though p1.default holds a manual
			// proxy.
			Files.writeString(ini, Files.readString(ini) + "\n[Install4F96D1932A9F858E]\nDefault=" + path + "\nLocked=1\n");
			assertEquals(DIRECT, new ProxySelectorProvider().getProxySelector().select(URI.create("http://a.test")), path);
		}
		profile(home, "type", "1");
		Files.delete(home.resolve(".mozilla/firefox/p1.default/prefs.js"));
		// The Default=1 profile is still listed but its prefs.js is gone, so getProxySelector
		// throws.
		assertThrows(ProxyException.class, () -> new ProxySelectorProvider().getProxySelector());
	}
}
