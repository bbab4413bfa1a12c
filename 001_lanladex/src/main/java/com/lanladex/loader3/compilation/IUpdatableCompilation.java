package com.lanladex.loader3.compilation;

import java.io.IOException;

/**
 * A compilation whose resources an updater can compare with a newer version.
 */
public interface IUpdatableCompilation extends ICompilation
{
	/**
	 * May return null when there are no resources.
	 */
	public ICompilationResources getCompilationResources() throws IOException;
}
