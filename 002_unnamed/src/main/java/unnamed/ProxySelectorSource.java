package unnamed;

import java.net.ProxySelector;

/** Something that can tell which proxies to use; null when it has no settings. */
public interface ProxySelectorSource {
	ProxySelector getProxySelector() throws ProxyException;
}
