/*
 * Presents the loader's configuration, compilations and updater to the launched application
 * through the IApplicationInfo interface. Name and version come from the compilation being
 * updated, properties and paths come from the configuration, and update state comes from the
 * optional updater. checkUpdate replaces the held compilation with the result of a new update run,
 * while getVersion keeps reporting the version captured at construction.
 */
package com.lanladex.loader2.service.impl;

import com.lanladex.loader2.service.AlreadyUptoDateException;
import com.lanladex.loader2.service.ESystem;
import com.lanladex.loader2.service.IApplication;
import com.lanladex.loader2.service.IApplicationInfo;
import com.lanladex.loader3.compilation.ICompilation;
import com.lanladex.loader3.compilation.ILocalCompilation;
import com.lanladex.loader3.compilation.IUpdatableCompilation;
import com.lanladex.loader3.compilation.IWritableCompilation;
import com.lanladex.loader3.compilation.impl.CompilationFactory;
import com.lanladex.loader3.configuration.LoaderConfiguration;
import com.lanladex.updater.IUpdater;

import java.io.File;
import java.io.IOException;

public class LegacyApplicationInfo implements IApplicationInfo
{

	private final LoaderConfiguration config;
	private final ICompilation updaterCompilation;
	private ICompilation updatedCompilation;
	private final IUpdater updater;
	/**
	 * Captured once, so getVersion stays the same even after checkUpdate replaces
	 * updatedCompilation.
	 */
	private final int startedVersion;

	public LegacyApplicationInfo(LoaderConfiguration config, ILocalCompilation updaterCompilation, ICompilation updatedCompilation, IUpdater updater)
	{
		this.config = config;
		this.updaterCompilation = updaterCompilation;
		this.updatedCompilation = updatedCompilation;
		this.updater = updater;
		this.startedVersion = updatedCompilation.getVersion();
	}

	/*
	 * ===================== Getter for Infos =====================
	 */

	public String getCompilationName()
	{
		// Ids below COUNT index into NAMES; any other id is shown as its number.
		if (updatedCompilation.getCompilationId() < ICompilation.COUNT)
		{
			return ICompilation.NAMES[updatedCompilation.getCompilationId()];
		}
		else
		{
			return Byte.toString(updatedCompilation.getCompilationId());
		}
	}

	public int getVersion()
	{
		return startedVersion;
	}

	public boolean isBeta()
	{
		return true;
	}

	public boolean isDevelopment()
	{
		return getSystem().isDev();
	}

	public boolean isOnline()
	{
		// With no updater, the application is treated as online.
		if (updater == null)
		{
			return true;
		}
		else if (updater.isOffline())
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	public int getRemoteVersionStamp() throws IOException
	{
		// Unlike getVersion, this reads the current compilation, so after checkUpdate it reports
		// the new version.
		return updatedCompilation.getVersion();
	}

	public com.lanladex.loader2.service.IUpdater getInitialUpdater()
	{
		// Returns null when there is no updater or its run has ended. Otherwise the running update
		// is wrapped and marked adhoc.
		if (updater == null || updater.isFinished())
		{
			return null;
		}
		else
		{
			return new LegacyUpdater(updater, updatedCompilation.getVersion(), true);
		}
	}

	public com.lanladex.loader2.service.IUpdater checkUpdate() throws IOException, InterruptedException, AlreadyUptoDateException
	{
		if (updater == null)
		{
			return null;
		}
		else
		{
			// Runs a full update at once against a new writable compilation. Its result replaces
			// updatedCompilation, so later calls to getRemoteVersionStamp and isInstalled see the
			// updated one.
			IWritableCompilation writableCompilation = CompilationFactory.getWritableCompilation(config);
			updatedCompilation = updater.update(updaterCompilation, (IUpdatableCompilation) updatedCompilation, writableCompilation, config);
			return new LegacyUpdater(updater, updatedCompilation.getVersion(), false);
		}

	}

	@Override
	public String toString()
	{
		return getCompilationName() + " " + getVersion();
	}

	public String getProperty(String name)
	{
		return config.getOption(name);
	}

	public void saveProperty(String name, String value) throws IOException
	{
		config.setOption(name, value);
	}

	public File getBasePath()
	{
		return config.getBasePath();
	}

	public File getRoamingPath()
	{
		return config.getRoamPath();
	}

	public int getInstancePort()
	{
		return 0;
	}

	public void notifyInstalled() throws IOException
	{
	}

	public void startInstanceSocket(IApplication instance)
	{
	}

	public void stopInstanceSocket() throws InterruptedException
	{
	}

	public ESystem getSystem()
	{
		// Guessed again on each call rather than taken from the configuration.
		return ESystem.guess();
	}

	public boolean isInstalled()
	{
		return this.updatedCompilation.isResolved();
	}

}
