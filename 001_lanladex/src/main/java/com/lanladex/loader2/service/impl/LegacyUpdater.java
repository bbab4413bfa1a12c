package com.lanladex.loader2.service.impl;

import com.lanladex.loader2.service.IFinishedListener;
import com.lanladex.loader2.service.IUpdater;
import com.lanladex.updater.IUpdaterListener;

/**
 * Adapts the updater to the service IUpdater interface by recording its progress and finished
 * callbacks.
 */
public class LegacyUpdater implements IUpdater, IUpdaterListener
{

	private int receivedItems;
	private int totalItems;
	private boolean finished;
	private IFinishedListener finishedListener;
	private com.lanladex.updater.IUpdater updater;
	private int version;

	private boolean adhoc = true;

	public LegacyUpdater(com.lanladex.updater.IUpdater updater, int version, boolean adhoc)
	{
		this.adhoc = adhoc;
		// An update that already ran, as in checkUpdate, has finished before this listener is added.
		this.finished = updater.isFinished();
		this.version = version;
		this.updater = updater;
		// Registers itself in the constructor, so progress updates begin arriving from this point
		// on.
		this.updater.addUpdateListener(this);
	}

	public int countReceivedItems()
	{
		return receivedItems;
	}

	public int countTotalItems()
	{
		return totalItems;
	}

	public String getLatestArrived()
	{
		return null;
	}

	public String getLatestPendingRequest()
	{
		return null;
	}

	public Throwable getProblem()
	{
		return updater.getProblem();
	}

	public int getVersion()
	{
		return version;
	}

	public boolean isAdhoc()
	{
		return adhoc;
	}

	public boolean isFinished()
	{
		return finished;
	}

	/**
	 * Only one listener is kept; setting another replaces it. If the update finished before the
	 * listener was set, it is notified at once.
	 */
	public IFinishedListener setFinishedListener(IFinishedListener listener)
	{
		this.finishedListener = listener;
		if (finished)
		{
			listener.notifyUpdateFinished(getProblem());
		}
		return this.finishedListener;
	}

	public void progress(int current, int max)
	{
		this.receivedItems = current;
		this.totalItems = max;
	}

	public void updateFinished(Throwable ifAny)
	{
		// The flag is set before notifying, so the listener already sees isFinished() as true.
		finished = true;
		if (this.finishedListener != null)
		{
			this.finishedListener.notifyUpdateFinished(ifAny);
		}
	}
}
