/*
 * Gives a fixed folder beneath the APPDATA environment directory as the settings location.
 */
package unnamed;

import java.io.File;

public final class WindowsProxyResolver implements ProxyResolver {
	@Override
	public File getSettingsFolder() {
		return new File(System.getenv("APPDATA"), "Mozilla\\Firefox");
	}
}
