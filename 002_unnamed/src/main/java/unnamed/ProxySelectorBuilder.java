/*
 * Asks each added source in order and returns the first selector it gets. A source that throws
 * ProxyException is logged and skipped, and null means none had settings.
 */
package unnamed;

import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Searches the added sources in order; the first that has settings wins. */
public final class ProxySelectorBuilder {
	private static final Logger LOG = LoggerFactory.getLogger(ProxySelectorBuilder.class);

	private final List<ProxySource> sources = new ArrayList<>();

	/**
	 * Order of adding is search order; a duplicate is asked twice.
	 */
	public void add(ProxySource source) {
		sources.add(source);
	}

	public ProxySelector build() {
		for (ProxySource source : sources) {
			try {
				ProxySelector selector = source.getProxySelector();
				if (selector != null) return selector;
			} catch (ProxyException e) {
				// Only ProxyException is caught; other exceptions stop the search.
				LOG.debug("no proxy settings from {}: {}", source, e.toString());
			}
		}
		return null;
	}
}
