// Stand-in for the updater and its update server: the "server" is a local folder, named by the
// loader option "updaterdir", holding compilation zips named <application>.<build>.zip.
package com.lanladex.updater.impl;

import com.lanladex.loader2.service.AlreadyUptoDateException;
import com.lanladex.loader3.classloader.IResourceItem;
import com.lanladex.loader3.classloader.ResourceItem;
import com.lanladex.loader3.compilation.ICompilation;
import com.lanladex.loader3.compilation.ICompilationResources;
import com.lanladex.loader3.compilation.IUpdatableCompilation;
import com.lanladex.loader3.compilation.IWritableCompilation;
import com.lanladex.loader3.configuration.ILoaderConfiguration;
import com.lanladex.updater.IUpdater;
import com.lanladex.updater.IUpdaterListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Updater implements IUpdater
{
	private final List<IUpdaterListener> listeners = new CopyOnWriteArrayList<IUpdaterListener>();
	private volatile boolean finished;
	private volatile boolean offline;
	private volatile Throwable problem;

	public IUpdatableCompilation update(ICompilation workingCompilation, IUpdatableCompilation rcc, IWritableCompilation wcc,
			ILoaderConfiguration configuration) throws AlreadyUptoDateException, IOException, InterruptedException
	{
		try
		{
			String dir = configuration.getOption("updaterdir");
			File[] files = dir == null ? null : new File(dir).listFiles();
			offline = files == null;
			if (offline)
			{
				throw new IOException("No update folder (option updaterdir): " + dir);
			}
			String prefix = configuration.getApplicationName() + ".";
			File newest = null;
			int build = -1;
			for (File file : files)
			{
				String name = file.getName();
				if (name.startsWith(prefix) && name.endsWith(".zip"))
				{
					try
					{
						int b = Integer.parseInt(name.substring(prefix.length(), name.length() - 4));
						if (b > build)
						{
							newest = file;
							build = b;
						}
					}
					catch (NumberFormatException e)
					{
					}
				}
			}
			ICompilationResources old = rcc.getCompilationResources();
			if (newest == null || build <= (old == null ? -1 : old.getVersion()))
			{
				finish(null);
				throw new AlreadyUptoDateException("Build " + build + " is not newer than the current one");
			}
			// every old entry is obsolete unless the new build holds it unchanged
			HashSet<String> obsolete = null;
			if (old != null)
			{
				obsolete = new HashSet<String>();
				for (IResourceItem item : old)
				{
					obsolete.add(item.getName());
				}
			}
			List<IResourceItem> changed = new ArrayList<IResourceItem>();
			try (ZipFile zip = new ZipFile(newest))
			{
				int count = 0;
				for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
				{
					ZipEntry entry = e.nextElement();
					byte[] data = zip.getInputStream(entry).readAllBytes();
					IResourceItem oldItem = old == null ? null : old.getResource(entry.getName());
					if (oldItem != null && Arrays.equals(oldItem.getBytes(), data))
					{
						obsolete.remove(entry.getName());
					}
					else
					{
						changed.add(new ResourceItem(entry.getName(), (short) build, data));
					}
					count++;
					for (IUpdaterListener listener : listeners)
					{
						listener.progress(count, zip.size());
					}
				}
			}
			wcc.writeCompilation(old, obsolete, changed, build);
			finish(null);
			return wcc;
		}
		catch (IOException e)
		{
			finish(e);
			throw e;
		}
	}

	private void finish(Throwable ifAny)
	{
		problem = ifAny;
		finished = true;
		for (IUpdaterListener listener : listeners)
		{
			listener.updateFinished(ifAny);
		}
	}

	/**
	 * A listener added after the update finished is told so at once.
	 */
	public void addUpdateListener(IUpdaterListener listener)
	{
		listeners.add(listener);
		if (finished)
		{
			listener.updateFinished(problem);
		}
	}

	public Throwable getProblem()
	{
		return problem;
	}

	public boolean isFinished()
	{
		return finished;
	}

	public boolean isOffline()
	{
		return offline;
	}
}
