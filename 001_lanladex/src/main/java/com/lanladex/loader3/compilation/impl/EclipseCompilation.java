/*
 * Builds the program class path from an Eclipse workspace found in the parent of the working
 * directory. resolve asks ProjectDependencyFinder for the start project belonging to this
 * compilation id and that project's dependencies, gathers their runtime class path and native
 * library paths, and turns each path into a file URL. createClassLoader then wraps those URLs in
 * an ExtendedURLClassLoader, so resolve must run first.
 */
package com.lanladex.loader3.compilation.impl;

import com.lanladex.loader3.classloader.ExtendedURLClassLoader;
import com.lanladex.loader3.configuration.ILoaderConfiguration;
import com.lanladex.loader3.dependencyfinder.EclipseProject;
import com.lanladex.loader3.dependencyfinder.ProjectDependencyFinder;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;

public class EclipseCompilation extends LocalCompilation
{
	private LinkedHashSet<String> paths;
	private URL[] urls;
	private boolean resolved;

	public EclipseCompilation(final byte compilationId, final int buildNumber, final boolean updater, final ILoaderConfiguration config)
	{
		super(compilationId, buildNumber, updater, config);
	}

	@Override
	public boolean resolve() throws IOException
	{
		final ProjectDependencyFinder depFinder = new ProjectDependencyFinder();
		final String startProject = depFinder.getStartProject(compilationId);

		// The relative path resolves against the process working directory.
		final File basePath = new File("..");
		final EclipseProject project = depFinder.getProjectDependencies(basePath, startProject, Pattern.compile("Lanladex System Support.+"));
		paths = project.getRuntimeClasspath(basePath);
		// The set keeps insertion order and drops duplicates, so a native path already on the
		// class path is not added twice.
		paths.addAll(project.getAllNativeLibPaths(basePath));

		urls = new URL[paths.size()];
		int i = 0;
		for (final String path : paths)
		{
			try
			{
				final File f = new File(path);
				urls[i++] = f.toURI().toURL();
				System.out.println(urls[i - 1]);
			} catch (final MalformedURLException e)
			{
				e.printStackTrace();
			}
		}
		// Set to true whatever the URL conversion produced.
		resolved = true;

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
		return new ExtendedURLClassLoader(urls, parent, config.getApplicationName());
	}

	@Override
	public void diagnostics(final StringBuilder sb)
	{
		sb.append("  Eclipse Compilation").append('\n');
		if (urls != null)
		{
			for (final URL u : urls)
			{
				sb.append("    ").append(u.toString()).append('\n');
			}
		}
	}
}
