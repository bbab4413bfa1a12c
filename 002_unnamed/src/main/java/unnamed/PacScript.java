/*
 * Downloads a PAC script without using any proxy and evaluates it, after the standard helper
 * functions, into one Rhino scope. Each findProxyForURL call then runs the script's
 * FindProxyForURL in that same scope. Download and script errors during construction surface as
 * ProxyException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

/** A proxy auto-config (PAC) script, loaded from its URL and run by Mozilla Rhino. */
public final class PacScript {
	// The standard PAC helper functions; DNS goes through java.net.InetAddress.
	private static final String HELPERS = ""
			+ "function dnsResolve(h) { try { return '' + java.net.InetAddress.getByName(h).getHostAddress(); } catch (e) { return null; } }\n"
			+ "function myIpAddress() { try { return '' + java.net.InetAddress.getLocalHost().getHostAddress(); } catch (e) { return '127.0.0.1'; } }\n"
			+ "function isResolvable(h) { return dnsResolve(h) != null; }\n"
			+ "function isPlainHostName(h) { return h.indexOf('.') < 0; }\n"
			+ "function dnsDomainIs(h, d) { return h.length >= d.length && h.substring(h.length - d.length) == d; }\n"
			+ "function localHostOrDomainIs(h, hd) { return h == hd || (isPlainHostName(h) && hd.indexOf(h + '.') == 0); }\n"
			+ "function dnsDomainLevels(h) { return h.split('.').length - 1; }\n"
			+ "function shExpMatch(s, p) { return new RegExp('^' + p.replace(/[.+^${}()|[\\]\\\\]/g, '\\\\$&')"
			+ ".replace(/\\*/g, '.*').replace(/\\?/g, '.') + '$').test(s); }\n"
			+ "function isInNet(h, p, m) { var v4 = /^\\d+\\.\\d+\\.\\d+\\.\\d+$/, a = v4.test(h) ? h : dnsResolve(h);\n"
			+ "  function ip(s) { var x = s.split('.'); return (x[0] << 24) | (x[1] << 16) | (x[2] << 8) | x[3]; }\n"
			+ "  return a != null && v4.test(a) && (ip(a) & ip(m)) == (ip(p) & ip(m)); }\n";

	/**
	 * Top-level scope holding the helpers and the script's functions. It is filled once and shared
	 * by every findProxyForURL call.
	 */
	private final Scriptable scope;

	public PacScript(String url) throws ProxyException {
		// Rhino binds a Context to the current thread. It must be entered before evaluating and
		// exited in finally, on success or failure.
		Context cx = Context.enter();
		try (InputStream in = open(url)) {
			scope = cx.initStandardObjects();
			// Helpers go first so the script can call them, for example shExpMatch or isInNet,
			// while it runs.
			cx.evaluateString(scope, HELPERS, "pac-helpers", 1, null);
			cx.evaluateString(scope, new String(in.readAllBytes(), StandardCharsets.UTF_8), url, 1, null);
		} catch (IOException | RhinoException e) {
			throw new ProxyException(e);
		} finally {
			Context.exit();
		}
	}

	/**
	 * Fetches the script directly, since a proxy may not be known yet.
	 */
	private static InputStream open(String url) throws IOException {
		URLConnection connection = new URL(url).openConnection(Proxy.NO_PROXY);
		// Five-second connect and read limits; exceeding them raises an IOException, which the
		// constructor wraps in ProxyException.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		return connection.getInputStream();
	}

	/** The script's answer for the URI, e.g. "PROXY host:8080; DIRECT". */
	public String findProxyForURL(URI uri) {
		Context cx = Context.enter();
		try {
			// Looks up the function by name in the shared scope on every call.
			Function function = (Function) scope.get("FindProxyForURL", scope);
			// Passes the full URI string and its host, as PAC scripts expect, and converts the
			// JavaScript result to a Java string.
			return Context.toString(function.call(cx, scope, scope, new Object[] {uri.toString(), uri.getHost()}));
		} finally {
			Context.exit();
		}
	}
}
