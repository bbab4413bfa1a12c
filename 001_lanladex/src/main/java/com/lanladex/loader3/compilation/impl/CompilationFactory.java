/*
 * Turns a loader configuration into a concrete compilation object for the updater, the main
 * program or a writable copy. The id comes from the configuration, or, when that holds the unset
 * marker -1, is guessed from the application name, operating system and VM data model. The source
 * decides which implementation is built; the updater defaults to JAR, the main program defaults to
 * FILE, and the writable variant always uses FILE with build -1.
 */
package com.lanladex.loader3.compilation.impl;

import com.lanladex.loader3.compilation.ICompilation;
import com.lanladex.loader3.compilation.ILocalCompilation;
import com.lanladex.loader3.compilation.IWritableCompilation;
import com.lanladex.loader3.configuration.ECompilationSource;
import com.lanladex.loader3.configuration.ILoaderConfiguration;
import com.lanladex.loader3.configuration.LoaderConfiguration;

public class CompilationFactory
{
	/**
	 * Option key that disables the updater compilation.
	 */
	protected static final String NOUPDATE = "noupdate";

	public static ILocalCompilation getUpdaterCompilation(final LoaderConfiguration config)
	{
		final String noupdate = config.getOption(NOUPDATE);
		// The comparison is case-sensitive, so any value except exactly "false", including "False"
		// or "yes", makes this method return null.
		if (noupdate != null && !"false".equals(noupdate))
		{
			return null;
		}
		byte compilationId = config.getUpdaterCompilationId();
		if (compilationId == -1)
		{
			compilationId = guessCompilationId(config);
		}
		ECompilationSource source = config.getUpdaterCompilationSource();
		if (source == null)
		{
			source = ECompilationSource.JAR;
		}
		final int buildNumber = config.getUpdaterBuildNumber();
		return createCompilation(compilationId, source, buildNumber, config, true);
	}

	public static ILocalCompilation getCompilation(final LoaderConfiguration config)
	{
		final byte compilationId = getCompilationId(config);
		ECompilationSource source = config.getCompilationSource();
		if (source == null)
		{
			source = ECompilationSource.FILE;
		}
		final int buildNumber = config.getBuildNumber();
		return createCompilation(compilationId, source, buildNumber, config, false);
	}

	public static IWritableCompilation getWritableCompilation(final LoaderConfiguration config)
	{
		final byte compilationId = getCompilationId(config);
		final ECompilationSource source = ECompilationSource.FILE;
		// Passes -1, the unset marker also used for ids, instead of the configured build number.
		final int buildNumber = -1;
		// The cast depends on the FILE source producing an object that implements
		// IWritableCompilation.
		return (IWritableCompilation) createCompilation(compilationId, source, buildNumber, config, false);
	}

	private static byte getCompilationId(final LoaderConfiguration config)
	{
		byte compilationId = config.getCompilationId();
		if (compilationId == -1)
		{
			compilationId = guessCompilationId(config);
		}
		return compilationId;
	}

	/**
	 * Matches names case-insensitively first, then falls back to a numeric id: "linux64" gives 17,
	 * "17" gives 17, and "foo" gives -1. A numeric string is not checked against COUNT, so "99"
	 * returns 99. Out-of-byte-range text such as "200", and a null name, make parseByte throw
	 * NumberFormatException and also yield -1.
	 */
	public static byte getCompilationId(final String compilationName)
	{
		for (byte i = 0; i < ICompilation.COUNT; i++)
		{
			if (ICompilation.NAMES[i].equalsIgnoreCase(compilationName))
			{
				return i;
			}
		}
		try
		{
			return Byte.parseByte(compilationName);
		} catch (final NumberFormatException e)
		{
			return -1;
		}
	}

	public static EmptyCompilation getEmptyCompilation(final LoaderConfiguration config)
	{
		return new EmptyCompilation(getCompilationId(config), config.getBuildNumber());
	}

	/**
	 * Only base ids are ever guessed, never test, trunk, server or NAS ones. Any system other than
	 * OSX and LINUX falls through to the Windows ids. Example: the Lanladex application on Linux
	 * with a 64-bit VM returns LINUX64, which is 17.
	 */
	public static byte guessCompilationId(final LoaderConfiguration config)
	{
		if (ILoaderConfiguration.LANLADEX_APPLICATION.equals(config.getApplicationName()))
		{
			switch (config.getSystem())
			{
			case OSX:
				if (is64BitVM())
				{
					return ICompilation.MAC_OS64;
				} else
				{
					return ICompilation.MAC_OS;
				}
			case LINUX:
				if (is64BitVM())
				{
					return ICompilation.LINUX64;
				} else
				{
					return ICompilation.LINUX;
				}
			default:
				if (is64BitVM())
				{
					return ICompilation.WINDOWS64;
				} else
				{
					return ICompilation.WINDOWS;
				}
			}
		}
		if (ILoaderConfiguration.CLOUDBOX_ONLINE_RESTORE_APPLICATION.equals(config.getApplicationName()))
		{
			switch (config.getSystem())
			{
			case OSX:
				if (is64BitVM())
				{
					return ICompilation.CLOUDBOXONLINERESTORE_MAC_OS64;
				} else
				{
					return ICompilation.CLOUDBOXONLINERESTORE_MAC_OS;
				}
			case LINUX:
				if (is64BitVM())
				{
					return ICompilation.CLOUDBOXONLINERESTORE_LINUX64;
				} else
				{
					return ICompilation.CLOUDBOXONLINERESTORE_LINUX;
				}
			default:
				if (is64BitVM())
				{
					return ICompilation.CLOUDBOXONLINERESTORE_WINDOWS64;
				} else
				{
					return ICompilation.CLOUDBOXONLINERESTORE_WINDOWS;
				}
			}
		}

		// Reached for any application name other than the two recognised ones.
		throw new IllegalStateException(config.getApplicationName() + " is not a valid application");
	}

	/**
	 * Integer.getInteger returns the default 0 when the property is missing or not a number, so
	 * only a readable data model decides directly. For example "64" gives true and "32" gives
	 * false.
	 */
	private static boolean is64BitVM()
	{
		final int bits = Integer.getInteger("sun.arch.data.model", 0);
		if (bits != 0)
		{
			if (bits == 64)
			{
				return true;
			} else
			{
				return false;
			}
		}

		// data model unknown: fall back to the VM name
		if (System.getProperty("java.vm.name").toLowerCase().indexOf("64") >= 0)
		{
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * EMPTY and SELF ignore the updater flag and the configuration. Any source constant not listed
	 * gives null.
	 */
	private static ILocalCompilation createCompilation(final byte compilationId,
			final ECompilationSource source,
			final int buildNumber,
			final ILoaderConfiguration config,
			final boolean updater)
	{
		// Each caller substitutes a default source first, so this switch never receives null from
		// the methods shown.
		switch (source)
		{
		case FILE:
			return new FileSystemCompilation(compilationId, buildNumber, updater, config);
		case JAR:
			return new JarInternalCompilation(compilationId, buildNumber, updater, config);
		case ECLIPSE:
			return new EclipseCompilation(compilationId, buildNumber, updater, config);
		case EMPTY:
			return new EmptyCompilation(compilationId, buildNumber);
		case SELF:
			return new SelfCompilation(compilationId, buildNumber);
		case DALVIK:
			return new DalvikCompilation(compilationId, buildNumber, updater, config);
		default:
			return null;
		}
	}


}
