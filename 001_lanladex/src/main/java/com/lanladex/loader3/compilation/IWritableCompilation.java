package com.lanladex.loader3.compilation;

import com.lanladex.loader3.classloader.IResourceItem;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

/**
 * A compilation an updater can write a new version into.
 */
public interface IWritableCompilation extends IUpdatableCompilation
{
	/**
	 * Writes version newVersion: the old resources not named obsolete plus the updated ones.
	 */
	public void writeCompilation(ICompilationResources oldResources, HashSet<String> obsoleteResources,
			Collection<IResourceItem> updatedResources, int newVersion) throws IOException;
}
