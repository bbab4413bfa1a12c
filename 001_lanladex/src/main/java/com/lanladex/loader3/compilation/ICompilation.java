/*
 * Declares what a compilation is: a numbered build variant whose program code can be loaded
 * through a class loader. Each byte constant is the index of its display name in NAMES, so ids and
 * names stay matched by position. Implementations report their id and build version, say whether
 * resolve has located their code, hand out a class loader for that code, and append diagnostic
 * text on request.
 */
package com.lanladex.loader3.compilation;

public interface ICompilation
{
	/**
	 * Interface fields are implicitly static, so these ids are shared constants; each value equals
	 * its position in NAMES, e.g. WINDOWS = 0 pairs with "PC" and LINUX64 = 17 pairs with
	 * "Linux64".
	 */
	public final byte WINDOWS = 0;
	public final byte WINDOWS_TEST = 1;
	public final byte MAC_OS = 2;
	public final byte MAC_OS_TEST = 3;
	public final byte LINUX = 4;
	public final byte LINUX_TEST = 5;
	public final byte SERVER = 6;
	public final byte SERVER_TEST = 7;
	public final byte SERVER_MANUEL = 8;
	public final byte NAS = 9;
	public final byte NAS_TEST = 10;
	public final byte NAS_PLAIN = 11;
	public final byte NAS_DALVIK = 12;
	public final byte UPDATER = 13;
	public final byte WINDOWS_TRUNK = 14;
	public final byte MAC_OS_TRUNK = 15;
	public final byte LINUX_TRUNK = 16;
	public final byte LINUX64 = 17;
	public final byte LINUX64_TEST = 18;
	public final byte LINUX64_TRUNK = 19;
	public final byte WINDOWS64 = 20;
	public final byte WINDOWS64_TEST = 21;
	public final byte WINDOWS64_TRUNK = 22;
	public final byte MAC_OS64 = 23;
	public final byte MAC_OS64_TEST = 24;
	public final byte MAC_OS64_TRUNK = 25;
	public final byte SERVER_TRUNK = 26;
	/**
	 * Ids 27 to 44 cover six platforms, each with a base, test and trunk variant, in the same
	 * order as the names from "CloudboxOnlineRestore-PC" onward.
	 */
	public final byte CLOUDBOXONLINERESTORE_WINDOWS = 27;
	public final byte CLOUDBOXONLINERESTORE_WINDOWS_TEST = 28;
	public final byte CLOUDBOXONLINERESTORE_WINDOWS_TRUNK = 29;
	public final byte CLOUDBOXONLINERESTORE_WINDOWS64 = 30;
	public final byte CLOUDBOXONLINERESTORE_WINDOWS64_TEST = 31;
	public final byte CLOUDBOXONLINERESTORE_WINDOWS64_TRUNK = 32;
	public final byte CLOUDBOXONLINERESTORE_MAC_OS = 33;
	public final byte CLOUDBOXONLINERESTORE_MAC_OS_TEST = 34;
	public final byte CLOUDBOXONLINERESTORE_MAC_OS_TRUNK = 35;
	public final byte CLOUDBOXONLINERESTORE_MAC_OS64 = 36;
	public final byte CLOUDBOXONLINERESTORE_MAC_OS64_TEST = 37;
	public final byte CLOUDBOXONLINERESTORE_MAC_OS64_TRUNK = 38;
	public final byte CLOUDBOXONLINERESTORE_LINUX = 39;
	public final byte CLOUDBOXONLINERESTORE_LINUX_TEST = 40;
	public final byte CLOUDBOXONLINERESTORE_LINUX_TRUNK = 41;
	public final byte CLOUDBOXONLINERESTORE_LINUX64 = 42;
	public final byte CLOUDBOXONLINERESTORE_LINUX64_TEST = 43;
	public final byte CLOUDBOXONLINERESTORE_LINUX64_TRUNK = 44;

	/**
	 * A new id must get its name appended at exactly the index equal to its value, or lookups by
	 * name will return the wrong id.
	 */
	public final String[] NAMES = new String[] { "PC", "PC-Test", "MAC", "MAC-Test", "Linux", "Linux-Test", "Server",
			"Server-Test", "Server-Manuel", "NAS", "NAS-Test", "NAS-Plain", "NAS-Dalvik", "Updater", "PC-Trunk",
			"MAC-Trunk", "Linux-Trunk", "Linux64", "Linux64-Test", "Linux64-Trunk", "PC64", "PC64-Test", "PC64-Trunk",
			"MAC64", "MAC64-Test", "MAC64-Trunk", "Server-Trunk", "CloudboxOnlineRestore-PC",
			"CloudboxOnlineRestore-PC-Test", "CloudboxOnlineRestore-PC-Trunk", "CloudboxOnlineRestore-PC64",
			"CloudboxOnlineRestore-PC64-Test", "CloudboxOnlineRestore-PC64-Trunk", "CloudboxOnlineRestore-MAC",
			"CloudboxOnlineRestore-MAC-Test", "CloudboxOnlineRestore-MAC-Trunk", "CloudboxOnlineRestore-MAC64",
			"CloudboxOnlineRestore-MAC64-Test", "CloudboxOnlineRestore-MAC64-Trunk", "CloudboxOnlineRestore-Linux",
			"CloudboxOnlineRestore-Linux-Test", "CloudboxOnlineRestore-Linux-Trunk", "CloudboxOnlineRestore-Linux64",
			"CloudboxOnlineRestore-Linux64-Test", "CloudboxOnlineRestore-Linux64-Trunk" };
	/**
	 * Holds 45 here; loops over ids use a byte counter, so the count must stay below 128.
	 */
	public final int COUNT = NAMES.length;

	/**
	 * Implementations in this document return the build number they were created with, or the one
	 * resolve found.
	 */
	public int getVersion();

	public byte getCompilationId();

	public boolean isResolved();

	public boolean isObfuscated();

	/**
	 * May return null: EmptyCompilation always does, and DalvikCompilation does when the
	 * reflective construction fails.
	 */
	public ClassLoader createClassLoader(ClassLoader parent);

	/**
	 * Implementations append indented, newline-terminated lines to the caller's builder rather
	 * than returning a string.
	 */
	public void diagnostics(final StringBuilder sb);
}
