package com.lanladex.loader3.compilation;

import java.io.IOException;

/**
 * A compilation found on this machine; it must be resolved before it can be used.
 */
public interface ILocalCompilation extends ICompilation
{
	/**
	 * Looks the compilation up; returns whether it is available.
	 */
	public boolean resolve() throws IOException;

	/**
	 * Only compilations created for the updater say true.
	 */
	public default boolean isUpdaterCompilation()
	{
		return false;
	}
}
