/*
 * Starts the desktop application. It reads the operating system and the command-line
 * configuration, tries to pass the arguments to an instance that is already running, and launches
 * a new instance only if that fails. Launching resolves the local compilation, may run an updater
 * loaded from its own compilation, then loads the configured start class through the compilation's
 * class loader and calls launch on it. One of two command socket kinds, chosen by compilation id,
 * is opened before launch and shut down in a finally block once launch returns or fails.
 */
package com.lanladex.loader3;

import com.lanladex.api.ApiMessage;
import com.lanladex.api.CommandExecutionException;
import com.lanladex.api.ICommandHandler;
import com.lanladex.api.InstanceConnection2;
import com.lanladex.api.InstanceSocket2;
import com.lanladex.loader2.service.AlreadyUptoDateException;
import com.lanladex.loader2.service.ESystem;
import com.lanladex.loader2.service.IApplication;
import com.lanladex.loader2.service.IApplicationInfo;
import com.lanladex.loader2.service.impl.LegacyApplicationInfo;
import com.lanladex.loader3.compilation.ICompilation;
import com.lanladex.loader3.compilation.ILocalCompilation;
import com.lanladex.loader3.compilation.IUpdatableCompilation;
import com.lanladex.loader3.compilation.IWritableCompilation;
import com.lanladex.loader3.compilation.impl.CompilationFactory;
import com.lanladex.loader3.configuration.CommandLineParameters;
import com.lanladex.loader3.configuration.LoaderConfiguration;
import com.lanladex.loader3.starter.api.InstanceConnection;
import com.lanladex.loader3.starter.api.InstanceSocket;
import com.lanladex.updater.IUpdater;
import com.lanladex.updater.IUpdaterListener;

import java.io.IOException;

public class Loader3
{
	public static final String LOADER_VERSION = "2010-08-25";

	protected LoaderConfiguration config;

	protected ILocalCompilation updaterCompilation;
	protected ILocalCompilation updatableCompilation;

	protected ICompilation updatedCompilation;

	private IUpdater updater;
	protected Throwable updaterError;

	private InstanceSocket2 socket;
	private InstanceSocket oldSocket;

	Reporter reporter;

	private String[] args;

	public Loader3(String[] args) throws IOException
	{
		this.args = args;

		// The reporter is created first so that reportError can log failures from the steps below.
		this.reporter = new Reporter(this);
		try
		{

			// Gather system information
			ESystem system = ESystem.guess();

			CommandLineParameters params = new CommandLineParameters();
			params.parseArguments(args);

			this.config = new LoaderConfiguration(system);
			this.config.loadConfiguration(params);
			// An optional startup delay from the configuration. An interrupt ends the sleep early
			// and sets the interrupt flag again so it is not lost.
			if (this.config.getDelay() > 0)
			{
				try
				{
					reporter.info("sleeping for " + this.config.getDelay() + "ms");
					Thread.sleep(this.config.getDelay());
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}
		}
		catch (IOException e)
		{
			reportError(e);
			// The error is reported and still rethrown, so main ends with it.
			throw e;
		}
	}

	public void start() throws Exception
	{
		// Check if we are already running
		try
		{
			// An IOException here means no instance answered, so this process becomes the
			// instance. Other exceptions pass out of start.
			connectToRunningInstance();
		}
		catch (IOException e)
		{
			startInstance();
		}
	}

	public void startInstance()
	{
		// Start the socket
		this.startInstanceSocket();

		try
		{

			IOException e = null;
			// If resolve fails, an empty compilation takes its place. The error is kept as the
			// cause used when nothing can start.
			this.updatableCompilation = CompilationFactory.getCompilation(config);
			try
			{
				this.updatableCompilation.resolve();
			}
			catch (IOException ex)
			{
				e = ex;
				this.updatableCompilation = CompilationFactory.getEmptyCompilation(config);
			}
			ICompilation compilation = this.updatableCompilation;

			// Only an updatable compilation goes through the updater. tryUpdate returns it
			// unchanged on failure or when it is already up to date.
			if (compilation instanceof IUpdatableCompilation)
			{
				// Try to update
				compilation = this.tryUpdate((IUpdatableCompilation) compilation);

			}

			// save computed or loaded compilation
			this.updatedCompilation = compilation;

			if (compilation.isResolved())
			{
				// The loader's own class loader is the parent, so shared types such as
				// IApplication resolve to the same classes on both sides.
				ClassLoader targetClassLoader = compilation.createClassLoader(getClass().getClassLoader());

				Class<?> mainClass = targetClassLoader.loadClass(this.config.getStartClassName());

				IApplication application = (IApplication) mainClass.newInstance();

				// Set before launch so that commands arriving on the socket reach the application.
				this.setApplication(application);

				IApplicationInfo info = new LegacyApplicationInfo(config, this.updaterCompilation, compilation, this.updater);

				application.launch(info, this.args);
			}
			else
			{
				// Without an updater error the failure is local and becomes an exception caught
				// below. With one, the user is told to download a fresh install instead.
				if (this.updaterError == null)
				{
					throw new Exception("Compilation is neither updatable nor available", e);
				}

				if (this.config != null && LoaderConfiguration.CLOUDBOX_ONLINE_RESTORE_APPLICATION.equals(this.config.getApplicationName()))
					this.reporter.error("Could not connect to the update server.\nTry to download and install Cloudbox Online Restore from "
							+ "http://restore-app.example/download" + " \n\n\n\n");
				else
					this.reporter.error("Could not connect to the update server.\nTry to download and install Lanladex from "
							+ "http://desktop-app.example/download" + " \n\n\n\n");

			}

		}
		catch (Exception e)
		{
			String name = LoaderConfiguration.DEFAULT_APPLICATION_NAME;
			if (this.config != null)
			{
				name = this.config.getApplicationName();
			}
			this.reporter.error("Failed to start " + name, e);
		}
		finally
		{
			// Runs after launch returns as well as after any failure.
			this.stopInstanceSocket();
		}

	}

	private ICompilation tryUpdate(IUpdatableCompilation firstOriginalCompilation) throws InterruptedException
	{
		try
		{
			// The updater comes from its own compilation and is created by class name. The update
			// is given the compilation resolved in startInstance.
			this.updaterCompilation = CompilationFactory.getUpdaterCompilation(config);

			// Check if updater can be loaded
			if (this.updaterCompilation != null && this.updaterCompilation.resolve())
			{
				// spawn updater
				ClassLoader loaderClassLoader = this.updaterCompilation.createClassLoader(getClass().getClassLoader());
				Class<?> updaterClass = loaderClassLoader.loadClass(this.config.getUpdaterClassName());
				this.updater = (IUpdater) updaterClass.newInstance();

				IWritableCompilation writableCompilation = CompilationFactory.getWritableCompilation(config);
				ICompilation updateCompilation = this.updater.update(this.updaterCompilation, (IUpdatableCompilation) this.updatableCompilation, writableCompilation, config);

				// The listener is added only after update returns, so it sees only progress
				// reported after that point.
				this.updater.addUpdateListener(new LoaderUpdaterListener());

				return updateCompilation;
			}
			return firstOriginalCompilation;

		}
		catch (AlreadyUptoDateException e)
		{
			return firstOriginalCompilation;
		}
		catch (InterruptedException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			this.reporter.warn("Update failed", e);
			this.updaterError = e;
			return firstOriginalCompilation;
		}

	}

	private final class LoaderUpdaterListener implements IUpdaterListener
	{
		private int lastReported = -1;

		LoaderUpdaterListener()
		{
		}

		public void updateFinished(Throwable ifAny)
		{
			Loader3.this.reporter.info("Update finished, errors (if any): " + ifAny);
		}

		public void progress(int current, int max)
		{
			// Integer percent, logged only when it rises. For example, 3 of 8 gives 37, and a
			// repeated 37 is not logged again.
			int percentage = current * 100 / max;
			if (percentage > this.lastReported)
			{
				this.lastReported = percentage;
				Loader3.this.reporter.info(percentage + "%");
			}
		}
	}

	/*
	 * ===================== Communication =====================
	 */

	protected void startInstanceSocket()
	{
		if (useNewLanladexApi(this.config.getCompilationId()))
		{
			this.reporter.info("Starting new/NAS API socket");
			this.socket = new InstanceSocket2(this.config.getOption("apiaddress"));
		}
		else
		{
			this.reporter.info("Starting old/PC API socket");
			this.oldSocket = new InstanceSocket(this.config);
		}
	}

	private void setApplication(IApplication application)
	{
		if (this.socket != null)
		{
			// Here the application must also implement ICommandHandler. Otherwise the cast throws,
			// and startInstance reports that the start failed.
			this.socket.setHandler((ICommandHandler) application);
		}

		if (this.oldSocket != null)
		{
			this.oldSocket.setHandler(application);
		}
	}

	private void stopInstanceSocket()
	{
		if (this.socket != null)
		{
			this.socket.shutdown();
		}

		if (this.oldSocket != null)
		{
			this.oldSocket.shutdown();
		}
	}

	/**
	 * Check for secondary instance
	 */
	public void connectToRunningInstance() throws InterruptedException, IOException
	{
		if (useNewLanladexApi(this.config.getCompilationId()))
		{
			InstanceConnection2 conn = new InstanceConnection2(this.config);
			try
			{
				// The answer or the command error is printed and the connection is closed either
				// way. An IOException passes up to start.
				ApiMessage answer = conn.sendCommand(new ApiMessage(this.args));
				System.out.println(answer);
			}
			catch (CommandExecutionException e)
			{
				System.out.println(e);
			}
			finally
			{
				conn.close();
			}
		}
		else
		{
			InstanceConnection socket = new InstanceConnection(this.config);
			try
			{
				String answer = socket.sendCommand(args);
				System.out.println(answer);
			}
			finally
			{
				socket.close();
			}
		}
	}

	// Compilations 9 to 12 speak the new API
	protected boolean useNewLanladexApi(byte compilation)
	{
		return compilation == ICompilation.NAS || compilation == ICompilation.NAS_TEST || compilation == ICompilation.NAS_PLAIN
				|| compilation == ICompilation.NAS_DALVIK;
	}

	public LoaderConfiguration getConfig()
	{
		return config;
	}

	/**
	 * Reports a startup failure, if a reporter exists
	 */
	public void reportError(Exception e)
	{
		if (this.reporter != null)
		{
			String name = LoaderConfiguration.DEFAULT_APPLICATION_NAME;
			if (this.config != null)
			{
				name = this.config.getApplicationName();
			}
			this.reporter.error("Failed to start " + name, e);
		}
	}

	public static void main(String[] args) throws Exception
	{
		System.out.println("Loader 3 version " + LOADER_VERSION);

		Loader3 loader3 = new Loader3(args);
		loader3.start();
	}
}
