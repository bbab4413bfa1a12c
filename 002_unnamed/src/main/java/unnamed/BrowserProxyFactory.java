package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ProxySelector;

/**
 * Web proxy auto-discovery (WPAD) through DNS: the PAC file at http://wpad.DOMAIN/wpad.dat for the
 * local host's domain and each parent domain above the top level; null when none is found.
 */
public final class BrowserProxyFactory {
	public ProxySelector create() throws ProxyException {
		String domain;
		try {
			String name = InetAddress.getLocalHost().getCanonicalHostName();
			domain = name.indexOf('.') > 0 ? name.substring(name.indexOf('.') + 1) : "";
		} catch (IOException e) {
			return null;
		}
		for (; domain.indexOf('.') > 0; domain = domain.substring(domain.indexOf('.') + 1)) {
			try {
				InetAddress.getByName("wpad." + domain);
			} catch (IOException e) {
				continue;
			}
			return new PacProxySelector(new PacScript("http://wpad." + domain + "/wpad.dat"));
		}
		return null;
	}
}
