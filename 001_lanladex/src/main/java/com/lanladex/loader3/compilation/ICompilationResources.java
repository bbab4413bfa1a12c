/*
 * Exposes one compilation version's resources by name, with its id and version number. Iterating
 * over it yields each resource item.
 */
package com.lanladex.loader3.compilation;

import com.lanladex.loader3.classloader.IResourceItem;
import com.lanladex.loader3.classloader.IResourceItemProvider;

import java.io.IOException;

/**
 * The resources of one version of a compilation.
 */
public interface ICompilationResources extends IResourceItemProvider, Iterable<IResourceItem>
{
	public byte getCompilationId();

	public int getVersion();

	@Override
	public IResourceItem getResource(String name) throws IOException;
}
