/*
 * Locates, loads and rewrites a compilation stored as zip files on disk, under
 * <basePath>/Program<id>, with an optional second directory taken from the configuration.
 * resolve() picks a build number, taking the newest one found when it is -1, and finds a readable
 * file named <applicationName>.<build>. It wraps that file in a ZipCompilationResources, which
 * createClassLoader and getCompilationResources hand out. writeCompilation builds a new zip from
 * the surviving old entries plus the updated ones, swaps it in by rename, resolves again and
 * schedules old builds for deletion. buildNumber, the resolved flag and the open zip are state
 * that both resolve() and writeCompilation() change.
 */
package com.lanladex.loader3.compilation.impl;

import com.lanladex.loader3.classloader.IResourceItem;
import com.lanladex.loader3.classloader.LanladexClassLoader;
import com.lanladex.loader3.compilation.ICompilationResources;
import com.lanladex.loader3.compilation.IWritableCompilation;
import com.lanladex.loader3.configuration.ILoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FileSystemCompilation extends LocalCompilation implements
		IWritableCompilation {

	/**
	 * Prefix of the per-build library directory under programPath, e.g. lib.42; cleanup() also
	 * selects names that start with it.
	 */
	protected static final String LIB_PATH_PREFIX = "lib.";

	/**
	 * Suffix for the zip being written: in App.42.tmp the text after the last dot is "tmp", so
	 * findMostRecentBuildNumber never takes a half-written file for a build.
	 */
	private static final String LANLADEX_RESOURCE_TEMP_POSTFIX = ".tmp";

	/**
	 * Configuration option key whose value, if set, is a second base directory; Program<id> is
	 * appended to it just as to the base path.
	 */
	private static final String ALTERNATE_COMPILATION_PATH = "alternateprogrampath";

	/**
	 * Set only by resolve(); true means lanladexResource was readable and lanladexResourceZip is
	 * open on it.
	 */
	private boolean resolved;

	/*
	 * the standard programPath is <basePath>/Program<compilationId>
	 */
	private final File programPath;

	/**
	 * The file resolve() settled on, from programPath or else the alternate path; it is kept even
	 * when unreadable, so diagnostics can show what was tried.
	 */
	private File lanladexResource;

	private ZipCompilationResources lanladexResourceZip;

	/*
	 * optional alternate program path, read from the loader configuration
	 * options. When it is not specified, the compilation is only looked up
	 * underneath the basePath
	 */
	private File alternateProgramPath;

	/**
	 * Application name plus a dot, e.g. "App."; every resource file name is this prefix followed
	 * by the build number.
	 */
	private String resourcePrefix;

	public FileSystemCompilation(byte compilationId, int buildNumber,
			boolean updater, ILoaderConfiguration config) {
		super(compilationId, buildNumber, updater, config);
		programPath = getProgramPath(config.getBasePath());
		String alternatePath = config.getOption(ALTERNATE_COMPILATION_PATH);
		if (alternatePath != null) {
			alternateProgramPath = getProgramPath(new File(alternatePath));
		}
		resourcePrefix = new StringBuilder(String.valueOf(config.getApplicationName()))
				.append(".").toString();
	}

	@Override
	public boolean resolve() throws IOException {
		/*
		 * find the matching Lanladex resource for the build number.
		 */
		// resolve automatically to the most recent build number
		if (buildNumber == -1) {
			// -1 means no build was requested: take the highest one in programPath, and look in
			// the alternate path only if programPath has none.
			buildNumber = findMostRecentBuildNumber(programPath);
		}
		if (buildNumber == -1 && alternateProgramPath != null) {
			buildNumber = findMostRecentBuildNumber(alternateProgramPath);
		}
		if (buildNumber != -1) {
			// if the resource is known, check whether it really isin existence
			lanladexResource = getLanladexResource(programPath, buildNumber);
			if (!lanladexResource.canRead() && alternateProgramPath != null) {
				lanladexResource = getLanladexResource(alternateProgramPath,
						buildNumber);
			}
			if (lanladexResource.canRead()) {
				// now we know for sure that we have the resource in existence -
				// create the Resource
				lanladexResourceZip = new ZipCompilationResources(compilationId,
						buildNumber, new ZipFile(lanladexResource));
				resolved = true;
			} else {
				resolved = false;
			}
		} else {
			resolved = false;
		}
		return resolved;
	}

	@Override
	public boolean isResolved() {
		return resolved;
	}

	@Override
	public ClassLoader createClassLoader(ClassLoader parent) {
		// Expects a successful resolve(); until then lanladexResourceZip is still null.
		return new LanladexClassLoader(parent, lanladexResourceZip, getLibraryDir());
	}

	protected File getProgramPath(File basePath) {
		return new File(basePath, new StringBuilder("Program").append(
				compilationId).toString());
	}

	/**
	 * Always under programPath, even when the zip came from the alternate path; for build 42 this
	 * is programPath/lib.42.
	 */
	protected File getLibraryDir() {
		return new File(programPath, new StringBuilder(
				FileSystemCompilation.LIB_PATH_PREFIX).append(buildNumber)
				.toString());
	}

	/**
	 * Creates the directory if needed, so the returned file's parent exists whether or not the
	 * file itself does.
	 */
	protected File getLanladexResource(File programPath, int buildNumber) {
		programPath.mkdirs();
		return new File(programPath, new StringBuilder(resourcePrefix).append(
				buildNumber).toString());
	}

	/**
	 * Parses the text after the last dot of each name that starts with resourcePrefix. With prefix
	 * "App.", the names App.7, App.12 and App.12.tmp give 7, 12 and a skipped "tmp", so the result
	 * is 12. A directory that can't be listed, or no name that parses, gives -1.
	 */
	protected int findMostRecentBuildNumber(File programPath) {
		File[] files = programPath.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(resourcePrefix);
			}
		});
		int mostRecentVersion = -1;
		if (files != null) {
			for (File file : files) {
				String name = file.getName();
				int dot = name.lastIndexOf('.');
				try {
					int parsedVersion = Integer
							.parseInt(name.substring(dot + 1));
					if (mostRecentVersion < parsedVersion) {
						mostRecentVersion = parsedVersion;
					}
				} catch (NumberFormatException e) {
					// not a version number, ignore
				}
			}
			return mostRecentVersion;
		} else {
			return mostRecentVersion;
		}
	}

	@Override
	public void writeCompilation(ICompilationResources oldResources,
			HashSet<String> obsoleteResources,
			Collection<IResourceItem> updatedResources, int newVersion)
			throws IOException {
		// Obsolete names only mean something relative to an old resource set, so they must come
		// with one.
		assert oldResources != null || obsoleteResources == null;
		if (programPath == null) {
			throw new IOException(
					"Cannot write Compilation - programPath is null");
		}
		programPath.mkdirs();
		// first write the temporary zip file
		File tempFile = new File(programPath, new StringBuilder(resourcePrefix)
				.append(newVersion).append(LANLADEX_RESOURCE_TEMP_POSTFIX)
				.toString());
		ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(
				tempFile));
		try {
			// With obsoleteResources null nothing is copied from oldResources. A name kept from
			// the old set and also present in updatedResources would be a second entry with that
			// name, which ZipOutputStream rejects with a ZipException, so updated names are
			// expected in obsoleteResources.
			if (obsoleteResources != null) {
				// first write those resources that are needed from the old
				// version
				for (IResourceItem item : oldResources) {
					if (!obsoleteResources.contains(item.getName())) {
						writeEntry(zipOut, item);
					}
				}
			}
			// now write the updated resources
			for (IResourceItem item : updatedResources) {
				writeEntry(zipOut, item);
			}
		} finally {
			// Closing in finally releases the file even when a write fails; the exception then
			// propagates before any rename, leaving the existing build files untouched.
			zipOut.close();
		}
		// now rename temp file to the real file, updating the lanladexResource
		// filed
		File next = getLanladexResource(programPath, newVersion);
		rename(tempFile, next);
		// buildNumber must change before resolve(), which would otherwise reopen the previous
		// build.
		buildNumber = newVersion;
		if (!resolve()) {
			throw new IOException("Resolve of updated Compilation failed");
		}
		// Runs only after the new build has resolved; every name containing the new version string
		// is spared.
		cleanup(String.valueOf(newVersion));
	}

	/**
	 * Removes an existing target before renaming, because File.renameTo onto an existing file
	 * depends on the platform; either failure becomes an IOException naming the paths.
	 */
	private void rename(File source, File target) throws IOException {
		if (target.exists()) {
			if (!target.delete()) {
				throw new IOException(
						"Could not delete old Compilation resource: "
								+ target.getAbsolutePath());
			}
		}
		if (!source.renameTo(target)) {
			throw new IOException(new StringBuilder(
					"Rename of updated Compilation resource failed: ").append(
					source.getAbsolutePath()).append(" to ").append(
					target.getAbsolutePath()).toString());
		}
	}

	/**
	 * Nothing is deleted at once: zips and lib directories whose names lack versionToKeep and were
	 * last modified more than seven days ago are only registered for deletion when the JVM exits.
	 */
	private void cleanup(final String versionToKeep) {
		File[] files = programPath.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				if (name.startsWith(resourcePrefix)
						|| name.startsWith(LIB_PATH_PREFIX)) {
					if (name.contains(versionToKeep)) {
						// do not remove files that belong to the current
						// version
						return false;
					}
					return true;
				} else {
					return false;
				}
			}
		});
		if (files != null) {
			// 604800000 ms = 7 × 24 × 60 × 60 × 1000.
			long len = 604800000L;
			for (File file : files) {
				// check for files older than 7 days
				if (file.lastModified() + len < Calendar.getInstance()
						.getTimeInMillis()) {
					// Registered before its contents, as deleteOnExit deletes in reverse order.
					file.deleteOnExit();
					if (file.isDirectory()) {
						// Only a directory's direct children are registered; nested subdirectories
						// are not descended into.
						for (File fileInDir : file.listFiles()) {
							fileInDir.deleteOnExit();
						}
					}
				}
			}
		}
	}

	/**
	 * Items without bytes are skipped and so are missing from the new zip; the version goes into
	 * the two-byte extra field that ZipUtil.extractVersion reads back.
	 */
	private void writeEntry(ZipOutputStream zipOut, IResourceItem item)
			throws IOException {
		if (item.getBytes() != null) {
			ZipEntry entry = new ZipEntry(item.getName());
			entry.setExtra(ZipUtil.encodeVersion(item.getVersion()));
			zipOut.putNextEntry(entry);
			zipOut.write(item.getBytes());
			zipOut.closeEntry();
		}
	}

	@Override
	public ICompilationResources getCompilationResources() throws IOException {
		if (isResolved()) {
			return lanladexResourceZip;
		}
		// Falls back to the newest build in programPath only, not the alternate path. With none
		// found it looks for <prefix>-1, which normally can't be read, so it returns null. The
		// object returned here is new and is not stored.
		int mostRecentBuildNumber = findMostRecentBuildNumber(programPath);
		File zipResource = getLanladexResource(programPath, mostRecentBuildNumber);
		if (zipResource.canRead()) {
			ZipFile resourceZip = new ZipFile(zipResource);
			return new ZipCompilationResources(compilationId,
					mostRecentBuildNumber, resourceZip);
		} else {
			return null;
		}
	}

	@Override
	public void diagnostics(StringBuilder sb) {
		sb.append("  Filesystem Compilation\n");
		sb.append("    Compilation: ");
		sb.append(getCompilationId());
		sb.append("\n    Build number: ");
		sb.append(getVersion());
		sb.append("\n    Resolved: ");
		sb.append(isResolved());
		sb.append("\n    Program path: ");
		sb.append(programPath);
		sb.append(programPath.exists() ? " (existing)" : " (not existing)");
		sb.append("\n    Alternate Program path: ");
		sb.append(alternateProgramPath);
		sb.append("\n    Resource: ");
		sb.append(lanladexResource);
		sb.append("\n");
		try {
			// An IOException here only drops the last line, so diagnostics() does not fail on it.
			ICompilationResources cr = getCompilationResources();
			if (cr != null) {
				sb.append("  Most recent Compilation version: ");
				sb.append(cr.getVersion());
				sb.append("\n");
			}
		} catch (IOException e) {
		}
	}

}
