/*
 * Locates an Android APK for one build inside a directory derived from the base path and
 * compilation id, then loads it through dalvik.system.PathClassLoader, which is looked up by
 * reflection so no compile-time reference to Android classes is needed. The program path is fixed
 * at construction. resolve must run before createClassLoader, because it fills in a missing build
 * number by scanning file names, sets the APK file and records whether that file is readable.
 */
package com.lanladex.loader3.compilation.impl;

import com.lanladex.loader3.configuration.ILoaderConfiguration;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Constructor;

/**
 * Loads the program from an APK named Lanladex.<build>.apk in the Program<id> directory under the
 * base path, e.g. Program12/Lanladex.57.apk.
 */
public class DalvikCompilation extends LocalCompilation
{
	protected final static String LANLADEX_DALVIK_RESOURCE_PREFIX = "Lanladex.";	
	protected final static String LANLADEX_DALVIK_RESOURCE_SUFFIX = ".apk";	

	private File programPath;
	/**
	 * Stays null until resolve runs with a known build number.
	 */
	private File lanladexDalvikResource;
	private boolean resolved;
	
	
	public DalvikCompilation(final byte compilationId, final int buildNumber, final boolean updater, final ILoaderConfiguration config)
	{
		super(compilationId, buildNumber, updater, config);
		programPath = getProgramPath(config.getBasePath());
	}	
	
	@Override
	public boolean resolve() throws IOException
	{
		// The inherited build number is overwritten here, so after a successful scan getVersion
		// reports the build that was found.
		if (buildNumber == -1)
		{
			buildNumber = findMostRecentBuildNumber(programPath);
		}

		if (buildNumber != -1)
		{
			lanladexDalvikResource = getLanladexResource(programPath, buildNumber);

			// A build named in the configuration whose APK is absent leaves resolved false but
			// keeps that build number and file path for diagnostics.
			if (lanladexDalvikResource.canRead())
			{
				resolved = true;
			} else
			{
				resolved = false;
			}
		} else
		{
			resolved = false;
		}
		return resolved;
	}

	@Override
	public boolean isResolved()
	{
		return resolved;
	}

	@Override
	public ClassLoader createClassLoader(final ClassLoader parent)
	{
		// When resolve found no build, lanladexDalvikResource is null; that NullPointerException
		// is caught here along with failures off Android, and the method returns null.
		try
		{
			// PathClassLoader takes the dex path, the native library search path and the parent
			// loader; the APK is given as the dex path and the program directory as the library
			// path.
			final Class<? extends ClassLoader> dalvikClassLoaderClass = Class.forName("dalvik.system.PathClassLoader").asSubclass(ClassLoader.class);
			final Constructor<?> constructor = dalvikClassLoaderClass.getConstructor(new Class<?>[] { String.class, String.class, ClassLoader.class });
			return (ClassLoader) constructor.newInstance(new Object[] {lanladexDalvikResource.getAbsolutePath(), programPath.getAbsolutePath(), parent});
		} catch (final Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	protected File getProgramPath(final File basePath)
	{
		return new File(basePath, "Program" + compilationId);
	}

	protected File getLanladexResource(final File programPath, final int buildNumber)
	{
		// Creates the program directory as a side effect, ignoring whether that succeeds.
		programPath.mkdirs();
		return new File(programPath, LANLADEX_DALVIK_RESOURCE_PREFIX + buildNumber + LANLADEX_DALVIK_RESOURCE_SUFFIX);
	}

	/**
	 * Returns the highest build found, or -1 when the directory is missing (listFiles returns
	 * null) or holds no matching file.
	 */
	protected int findMostRecentBuildNumber(final File programPath)
	{
		int mostRecentVersion = -1;
		final File[] files = programPath.listFiles(new FilenameFilter()
		{

			@Override
			public boolean accept(final File dir, final String name)
			{
				// The prefix and suffix can overlap: "Lanladex.apk" passes this filter.
				if (name.startsWith(LANLADEX_DALVIK_RESOURCE_PREFIX) && name.endsWith(LANLADEX_DALVIK_RESOURCE_SUFFIX))
				{
					return true;
				} else
				{
					return false;
				}
			}
		});
		if (files != null)
		{
			for (final File file : files)
			{
				// "Lanladex.57.apk" becomes "57.apk", and the text before the last dot gives 57;
				// files whose middle part is not an integer are skipped.
				final String name = file.getName().substring(LANLADEX_DALVIK_RESOURCE_PREFIX.length());
				// For the overlapping "Lanladex.apk" the remainder "apk" has no dot, so Math.max
				// turns -1 into 0; the empty substring then fails to parse and the file is
				// skipped. "Lanladex.1.2.apk" gives "1.2", which is skipped the same way.
				final int dot = Math.max(name.lastIndexOf('.'), 0);
				try
				{
					final int v = Integer.parseInt(name.substring(0, dot));
					if (mostRecentVersion < v)
					{
						mostRecentVersion = v;
					}
				} catch (final NumberFormatException e)
				{
					continue;
				}
			}
		}

		return mostRecentVersion;
	}

	@Override
	public void diagnostics(final StringBuilder sb)
	{
		sb.append("  Dalvik Compilation").append('\n');
		sb.append("    Compilation: ").append(getCompilationId()).append('\n');
		sb.append("    Build number: ").append(getVersion()).append('\n');
		sb.append("    Resolved: ").append(isResolved()).append('\n');
		sb.append("    Program path: ").append(programPath).append('\n');
		// Before resolve this prints "null", because StringBuilder.append(Object) writes that text
		// for a null reference.
		sb.append("    Resource: ").append(lanladexDalvikResource).append('\n');
	}
}
