package com.lanladex.loader2.service;

/**
 * Told when an update has finished.
 */
public interface IFinishedListener
{
	/**
	 * @param ifAny the failure, null on success
	 */
	public void notifyUpdateFinished(Throwable ifAny);
}
