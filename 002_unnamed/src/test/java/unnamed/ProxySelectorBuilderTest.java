/*
 * These tests check the order in which ProxySelectorBuilder consults proxy sources. With a Firefox
 * profile in a temporary home and no JVM proxy properties, the Firefox settings are chosen; once
 * https.proxyHost and https.proxyPort are set, the JAVA source wins. A second test starts a child
 * JVM with an empty environment. It checks that with no settings anywhere, build() gives null, and
 * that https_proxy and no_proxy from the environment are used when they are the only source.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class ProxySelectorBuilderTest {
	@TempDir
	Path home;

	/**
	 * System properties are copied when JUnit creates the test instance, which happens once per
	 * test method by default. restore() puts the copy back, so the user.home and proxy properties
	 * a test sets do not leak into other tests.
	 */
	private final Properties saved = (Properties) System.getProperties().clone();

	@AfterEach
	void restore() {
		System.setProperties(saved);
	}

	/** The search as ConnectionManager sets it up. */
	static ProxySelector search() {
		ProxySelectorBuilder builder = new ProxySelectorBuilder();
		// The tests check that add order is the search order: JAVA is consulted first and ENV_VAR
		// last.
		for (ProxySource source : List.of(ProxySource.JAVA, ProxySource.FIREFOX, ProxySource.IE, ProxySource.OS_DEFAULT, ProxySource.ENV_VAR)) {
			builder.add(source);
		}
		return builder.build();
	}

	@Test
	void firstSourceWithSettingsWins() throws IOException {
		System.setProperty("user.home", home.toString());
		// Because share_proxy_settings is true, the Firefox http proxy also serves the https URI
		// below.
		ProxySelectorProviderTest.profile(home, "type", "1", "http", "fx.test", "http_port", "3128", "share_proxy_settings", "true");
		URI uri = URI.create("https://server.test");
		assertEquals(List.of(ProxySelectorProviderTest.http("fx.test", 3128)), search().select(uri));
		System.setProperty("https.proxyHost", "jvm.test");
		System.setProperty("https.proxyPort", "8443");
		// A new search() is built here, so the JAVA source sees the properties just set and now
		// takes priority over the unchanged Firefox profile.
		assertEquals(List.of(ProxySelectorProviderTest.http("jvm.test", 8443)), search().select(uri));
	}

	/** Runs the search in a fresh JVM with only the given environment and an empty home. */
	private String searchIn(Map<String, String> env) throws Exception {
		// The child runs this class's main() with the parent's classpath and the empty temporary
		// home.
		ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, getClass().getName());
		// The environment is cleared so that proxy variables inherited from the parent cannot
		// change the result.
		pb.environment().clear();
		pb.environment().putAll(env);
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		Process process = pb.start();
		// All of stdout is read to its end before waitFor(), so the child cannot block on a full
		// pipe; stderr is passed through unread.
		String out = new String(process.getInputStream().readAllBytes()).trim();
		assertEquals(0, process.waitFor());
		return out;
	}

	public static void main(String[] args) {
		ProxySelector selector = search();
		// This prints "none" for a null selector. Otherwise it prints the List.toString of the
		// proxies for an ordinary host and for a .local host, separated by a space.
		System.out.println(selector == null ? "none" : selector.select(URI.create("https://srv.test")) + " " + selector.select(URI.create("https://a.local")));
	}

	@Test
	@Timeout(60)
	void environmentComesLastAndNoSettingsGiveNull() throws Exception {
		assertEquals("none", searchIn(Map.of()));
		String expected = List.of(ProxySelectorProviderTest.http("env.test", 3128)) + " " + ProxySelectorProviderTest.DIRECT;
		// srv.test goes through env.test:3128. a.local matches ".local" in no_proxy, so it gets
		// DIRECT.
		assertEquals(expected, searchIn(Map.of("https_proxy", "http://env.test:3128/", "no_proxy", "localhost,.local")));
	}
}
