package com.lanladex.loader2.service;

import java.io.File;
import java.io.IOException;

/**
 * What the loader tells the application it starts: compilation, paths, options and updates.
 */
public interface IApplicationInfo
{
	public String getCompilationName();

	public int getVersion();

	public boolean isBeta();

	public boolean isDevelopment();

	public boolean isOnline();

	public int getRemoteVersionStamp() throws IOException;

	/**
	 * The update started with the loader, null if there is none or it has finished.
	 */
	public IUpdater getInitialUpdater();

	public IUpdater checkUpdate() throws IOException, InterruptedException, AlreadyUptoDateException;

	/**
	 * A loader option, null if not set.
	 */
	public String getProperty(String name);

	/**
	 * Saves the option into the user's settings file.
	 */
	public void saveProperty(String name, String value) throws IOException;

	public File getBasePath();

	public File getRoamingPath();

	public int getInstancePort();

	public void notifyInstalled() throws IOException;

	public void startInstanceSocket(IApplication instance);

	public void stopInstanceSocket() throws InterruptedException;

	public ESystem getSystem();

	public boolean isInstalled();
}
