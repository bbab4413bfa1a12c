/*
 * Works out where the application keeps its files for one operating system. The base folder is
 * chosen from the dev flag, the OS and the Windows environment variables. The roaming folder is
 * placed under that base, or under APPDATA on Windows. Paths are then resolved through the
 * ESystem.
 */
package com.lanladex.loader3.configuration;

import com.lanladex.loader2.service.ESystem;

import java.io.File;

/**
 * The folder rules of ESystem (findBase, findRoam, getBaseName) for a given application name
 * instead of the fixed "Lanladex".
 */
public class Paths {

	private final ESystem system;

	private final String applicationName;

	public Paths(ESystem system, String applicationName) {
		this.system = system;
		this.applicationName = applicationName;
	}

	public boolean isDev() {
		return system.isDev();
	}

	/**
	 * Linux uses the lower-case application name.
	 */
	public String getBasePathName() {
		// For example, "Lanladex" becomes "lanladex" on LINUX; other systems keep the name as
		// given.
		return system == ESystem.LINUX ? applicationName.toLowerCase() : applicationName;
	}

	public File findBase() {
		if (isDev()) {
			// In dev mode the folder is relative to the working directory, not the user's home.
			return new File(getBasePathName());
		}
		String home = System.getProperty("user.home");
		switch (system) {
		case OSX:
			return new File(home, "Library/Application Support/" + getBasePathName());
		case VISTA:
		case XP:
			// LOCALAPPDATA is preferred over APPDATA; if neither is set, the switch breaks and the
			// home folder is used.
			String dir = System.getenv("LOCALAPPDATA");
			if (dir == null) {
				dir = System.getenv("APPDATA");
			}
			if (dir != null) {
				return new File(dir, getBasePathName());
			}
			break;
		default:
			break;
		}
		return new File(home, getBasePathName());
	}

	public File findRoam(File base) {
		if (isDev()) {
			return new File(getBasePathName(), ESystem.ROAM_DIR);
		}
		// Only when both variables are set does roaming move to APPDATA. If only APPDATA is set,
		// base is APPDATA/Name and roam is APPDATA/Name/ROAM_DIR.
		if ((system == ESystem.VISTA || system == ESystem.XP) && System.getenv("LOCALAPPDATA") != null
				&& System.getenv("APPDATA") != null) {
			return new File(System.getenv("APPDATA"), getBasePathName());
		}
		return new File(base, ESystem.ROAM_DIR);
	}

	public File resolvePath(String path) {
		return system.resolveFile(path);
	}
}
