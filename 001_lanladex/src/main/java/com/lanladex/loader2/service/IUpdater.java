package com.lanladex.loader2.service;

/**
 * The application's view of a running update.
 */
public interface IUpdater
{
	public int countReceivedItems();

	public int countTotalItems();

	public String getLatestArrived();

	public String getLatestPendingRequest();

	public Throwable getProblem();

	public int getVersion();

	public boolean isAdhoc();

	public boolean isFinished();

	/**
	 * Replaces the listener; returns the one now set.
	 */
	public IFinishedListener setFinishedListener(IFinishedListener listener);
}
