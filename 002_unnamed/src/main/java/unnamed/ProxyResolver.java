package unnamed;

import java.io.File;

/** Where this platform keeps the Firefox folder that holds profiles.ini. */
public interface ProxyResolver {
	File getSettingsFolder();
}
