package com.lanladex.loader3.classloader;

import java.io.IOException;

/**
 * An object that provides resource items.
 */
public interface IResourceItemProvider {
	
	/**
	 * Gets the resource item with the given name, if any.
	 */
	public IResourceItem getResource(String name) throws IOException, InterruptedException;
}
