/*
 * Resolves a compilation from a jar found through this class's own class loader and reads all of
 * its entries into memory. resolve() picks the jar name from configuration, a default or the build
 * number. It fills a name-to-item map and wraps it in a JarCompilationResources, which
 * createClassLoader and getCompilationResources then share. isResolved() and resolve()'s result
 * both depend only on whether that wrapper has been set.
 */
package com.lanladex.loader3.compilation.impl;

import com.lanladex.loader3.classloader.IResourceItem;
import com.lanladex.loader3.classloader.ResourceItem;
import com.lanladex.loader3.classloader.LanladexClassLoader;
import com.lanladex.loader3.compilation.ICompilationResources;
import com.lanladex.loader3.compilation.IUpdatableCompilation;
import com.lanladex.loader3.configuration.ILoaderConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JarInternalCompilation extends LocalCompilation implements
		IUpdatableCompilation {

	protected static final String COMPILATION_JAR = "compilationjar";

	protected static final String UPDATER_COMPILATION_JAR = "updatercompilationjar";

	/**
	 * Used for the updater compilation when the updatercompilationjar option is absent.
	 */
	private static final String DEFAULT_UPDATER_COMPILATION_JAR = "lanladex/autoupdate-obf.jar";

	private HashMap<String, IResourceItem> resources;

	/**
	 * The system temporary directory, passed to the class loader as its library directory.
	 */
	private File libraryDir;
	
	private String resourceName;

	public JarInternalCompilation(byte compilationId, int buildNumber,
			boolean updater, ILoaderConfiguration config) {
		super(compilationId, buildNumber, updater, config);
		this.libraryDir = new File(System.getProperty("java.io.tmpdir"));
	}

	@Override
	public boolean resolve() {
		/*
		 * determine the name of the compilation jar (configured or derived
		 * from the build number), load it from the classloader resources and
		 * read all of its entries into memory.
		 */
		
		if (isUpdaterCompilation()) {
			resourceName =config.getOption(UPDATER_COMPILATION_JAR);
			if (resourceName == null) {
				resourceName = DEFAULT_UPDATER_COMPILATION_JAR;
			}
		} else if (buildNumber == -1) {
			// With no build number given, the configured jar name supplies it; if the option is
			// unset, resourceName stays null and resolve() finds nothing.
			resourceName =config.getOption(COMPILATION_JAR);
			buildNumber = getBuildNumber(resourceName);
		} else {
			// A known build number maps to lanladex/Lanladex.<build>, and the compilationjar
			// option is not consulted.
			resourceName = new StringBuilder("lanladex/Lanladex.").append(buildNumber).toString();
		}
		InputStream compilationResourceStream = resourceName == null ? null : getClass().getClassLoader().getResourceAsStream(resourceName);
		if (compilationResourceStream != null) {
			try {
				ZipInputStream zis = new ZipInputStream(compilationResourceStream);
				try {
					ZipEntry entry = zis.getNextEntry();
					// Each entry is read in full and keyed by its name; a later entry with the
					// same name replaces the earlier one.
					resources = new HashMap<String, IResourceItem>(512);
					while (entry != null) {
						resources.put(entry.getName(), new ResourceItem(entry.getName(), ZipUtil.extractVersion(entry), readResource(zis)));
						zis.closeEntry();
						entry = zis.getNextEntry();
					}
				} finally {
					zis.close();
				}
				jarCompilationResources = new JarCompilationResources(compilationId, buildNumber, resources);
			} catch (IOException e) {
			}
		}
		// An IOException above is swallowed, so failure is reported rather than thrown; the result
		// also stays true after an earlier successful call, since the field is only ever set to
		// non-null.
		return jarCompilationResources != null;
	}

	@Override
	public ICompilationResources getCompilationResources() throws IOException {
		if (isResolved()) {
			return jarCompilationResources;
		} else {
			// If not resolved, the build number is parsed from the configured jar name, so an
			// unset option gives -1 and null. A fresh instance with that number is resolved; for a
			// non-updater it loads lanladex/Lanladex.<build>, not the configured name itself.
			int buildNumber = getBuildNumber(config.getOption(isUpdaterCompilation() ?UPDATER_COMPILATION_JAR : COMPILATION_JAR));
			if (buildNumber != -1) {
				JarInternalCompilation mostRecent = new JarInternalCompilation(compilationId, buildNumber, isUpdaterCompilation(), config);
				try {
					if (!mostRecent.resolve()) {
						return null;
					}
					return mostRecent.getCompilationResources();
				} catch (IOException e) {
					e.printStackTrace();
					// will return null
				}
			}
			return null;
		}
	}

	/**
	 * Reads the current entry only: ZipInputStream.read returns -1 at the end of the entry, not at
	 * the end of the archive.
	 */
	private byte[] readResource(ZipInputStream zis) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream(1024);
		byte[] buffer = new byte[1024];
		int size = -1;
		while ((size = zis.read(buffer)) != -1) {
			data.write(buffer, 0, size);
		}
		return data.toByteArray();
	}

	/**
	 * For "lanladex/Lanladex.123" this returns 123; null or a non-numeric suffix gives -1.
	 */
	private int getBuildNumber(String name) {
		if (name == null) {
			return -1;
		}
		int dot = name.lastIndexOf('.');
		try {
			return Integer.parseInt(name.substring(dot + 1));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public boolean isResolved() {
		if (jarCompilationResources != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public ClassLoader createClassLoader(ClassLoader parent) {
		if (jarCompilationResources != null) {
			return new LanladexClassLoader(parent, jarCompilationResources, libraryDir);
		} else {
			return null;
		}
	}

	/**
	 * Set only by resolve(); being non-null is what counts as resolved for this class.
	 */
	private JarCompilationResources jarCompilationResources;
	
	@Override
	public void diagnostics(StringBuilder sb) {
		sb.append("  Jar Compilation\n");
		sb.append("    Compilation: ");
		sb.append(getCompilationId());
		sb.append("\n    Build number: ");
		sb.append(getVersion());
		sb.append("\n    Resolved: ");
		sb.append(isResolved());
		sb.append("\n    Resource: ");
		sb.append(resourceName);
		sb.append(" (");
		sb.append(resources == null ? 0 : resources.size());
		sb.append(" resources)\n");
	}

}
