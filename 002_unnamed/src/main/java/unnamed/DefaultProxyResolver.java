/*
 * Gives Firefox's settings folder under the user's home: "Library/Application Support/Firefox" on
 * Mac, ".mozilla/firefox" elsewhere.
 */
package unnamed;

import java.io.File;

public final class DefaultProxyResolver implements ProxyResolver {
	@Override
	public File getSettingsFolder() {
		String path = OperatingSystem.current() == Platform.MAC ? "Library/Application Support/Firefox" : ".mozilla/firefox";
		return new File(System.getProperty("user.home"), path);
	}
}
