/*
 * Test helper that changes system properties while remembering their earlier values, so restore
 * can put each one back. It also builds a LoaderConfiguration from command-line style arguments
 * and writes zip files from name-to-bytes maps.
 */
package com.lanladex.loader3;

import com.lanladex.loader2.service.ESystem;
import com.lanladex.loader3.configuration.CommandLineParameters;
import com.lanladex.loader3.configuration.LoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Points user.home at a temp folder (headless) and restores every property it changed.
 */
public class TestEnv {

	private final Map<String, String> saved = new HashMap<String, String>();

	public TestEnv(Path home) {
		set("user.home", home.toString());
		set("java.awt.headless", "true");
	}

	public void set(String key, String value) {
		// Only the first earlier value is kept, so setting a key twice still restores the value
		// from before the test.
		if (!saved.containsKey(key)) {
			saved.put(key, System.getProperty(key));
		}
		System.setProperty(key, value);
	}

	public void restore() {
		for (Map.Entry<String, String> e : saved.entrySet()) {
			// A null saved value means the property was absent, so it is cleared instead of set.
			if (e.getValue() == null) {
				System.clearProperty(e.getKey());
			} else {
				System.setProperty(e.getKey(), e.getValue());
			}
		}
	}

	public static LoaderConfiguration config(ESystem system, String... args) throws IOException {
		CommandLineParameters params = new CommandLineParameters();
		// The arguments are parsed as the command line would be before the configuration loads
		// them.
		params.parseArguments(args);
		LoaderConfiguration config = new LoaderConfiguration(system);
		config.loadConfiguration(params);
		return config;
	}

	public static void zip(File file, Map<String, byte[]> entries) throws IOException {
		// Parent folders are created first so callers can name files in folders that do not exist
		// yet.
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				out.putNextEntry(new ZipEntry(e.getKey()));
				out.write(e.getValue());
			}
		}
	}
}
