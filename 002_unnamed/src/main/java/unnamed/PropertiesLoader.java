/*
 * Finds the default Firefox profile through profiles.ini in the resolver's folder, then reads that
 * profile's prefs.js into Properties. profiles.ini is scanned once, tracking the current section,
 * before prefs.js is opened. A missing file or profile ends in an IOException.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the user_pref lines of the default Firefox profile's prefs.js. */
public final class PropertiesLoader {
	/**
	 * Matches lines such as user_pref("a.b", "x"); giving key a.b and value x. Quotes around the
	 * value are optional and left out of group 2.
	 */
	private static final Pattern PREF = Pattern.compile("\\s*user_pref\\(\\s*\"([^\"]+)\"\\s*,\\s*\"?(.*?)\"?\\s*\\)\\s*;.*");

	public static Properties load(ProxyResolver resolver) throws IOException {
		File folder = resolver.getSettingsFolder();
		// profiles.ini: the path an [Install...] section names as Default (Firefox 67 and later),
		// else the [ProfileN] section marked Default=1, else the first one
		Map<String, String> chosen = null, section = null;
		// Path from an Install section's Default= line; a later one replaces an earlier one.
		String installed = null;
		boolean install = false;
		for (String line : Files.readAllLines(new File(folder, "profiles.ini").toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			// Every header resets both flags. The first Profile section becomes the fallback
			// choice.
			if (line.startsWith("[")) {
				install = line.startsWith("[Install");
				section = line.startsWith("[Profile") ? new HashMap<>() : null;
				if (section != null && chosen == null) chosen = section;
			} else if (install && line.startsWith("Default=")) {
				installed = line.substring("Default=".length());
			} else if (section != null && line.indexOf('=') > 0) {
				section.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
				// A later Default=1 section replaces an earlier one.
				if (line.equals("Default=1")) chosen = section;
			}
		}
		// An Install path overrides any Profile choice. It counts as relative unless it is
		// absolute.
		if (installed != null) chosen = Map.of("Path", installed, "IsRelative", new File(installed).isAbsolute() ? "0" : "1");
		if (chosen == null || chosen.get("Path") == null) throw new IOException("no Firefox profile in " + folder);
		String path = chosen.get("Path");
		// Only IsRelative=0 means absolute. Any other value, or none, resolves under the settings
		// folder.
		File profile = "0".equals(chosen.get("IsRelative")) ? new File(path) : new File(folder, path);
		Properties properties = new Properties();
		for (String line : Files.readAllLines(new File(profile, "prefs.js").toPath(), StandardCharsets.UTF_8)) {
			Matcher m = PREF.matcher(line);
			// Non-matching lines are skipped, and a repeated key keeps its last value.
			if (m.matches()) properties.setProperty(m.group(1), m.group(2));
		}
		return properties;
	}
}
