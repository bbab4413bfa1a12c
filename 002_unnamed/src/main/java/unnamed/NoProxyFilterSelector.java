package unnamed;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends hosts on a no-proxy list direct, the rest to the delegate. Entries (split at commas,
 * semicolons, bars or blanks): "*.a" or ".a" ends with, "a*" begins with, other wildcards a regex,
 * a plain name that host or its subdomains.
 */
public final class NoProxyFilterSelector extends ProxySelector {
	private final List<HostRule> rules = new ArrayList<>();

	private final ProxySelector delegate;

	public NoProxyFilterSelector(String list, ProxySelector delegate) {
		this.delegate = delegate;
		for (String entry : list.trim().split("[,;|\\s]+")) {
			if (entry.isEmpty()) continue;
			String rest = entry.substring(1);
			if ((entry.startsWith("*") || entry.startsWith(".")) && !rest.contains("*")) {
				rules.add(new HostMatcher(MatchMode.ENDS_WITH, entry.startsWith("*") ? rest : entry));
			} else if (entry.indexOf('*') == entry.length() - 1) {
				rules.add(new HostMatcher(MatchMode.BEGINS_WITH, entry.substring(0, entry.length() - 1)));
			} else {
				String regex = entry.replace(".", "\\.").replace("*", ".*");
				rules.add(new HostMatcher(MatchMode.REGEX, entry.contains("*") ? regex : "(.*\\.)?" + regex));
			}
		}
	}

	@Override
	public List<Proxy> select(URI uri) {
		for (HostRule rule : rules) {
			if (rule.matches(uri)) return List.of(Proxy.NO_PROXY);
		}
		return delegate.select(uri);
	}

	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		delegate.connectFailed(uri, sa, ioe);
	}
}
