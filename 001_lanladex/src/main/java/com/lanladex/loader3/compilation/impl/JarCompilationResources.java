/*
 * Holds a compilation's resources as an in-memory map from entry name to item, filled by
 * JarInternalCompilation.resolve(). Lookups and iteration go straight to that map, so no I/O
 * happens after construction.
 */
package com.lanladex.loader3.compilation.impl;

import com.lanladex.loader3.classloader.IResourceItem;
import com.lanladex.loader3.compilation.ICompilationResources;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

class JarCompilationResources implements ICompilationResources {
	
	private final byte compilationId;

	private final int version;
	
	/**
	 * Keyed by zip entry name and kept as passed in, not copied.
	 */
	private final HashMap<String, IResourceItem> resources;

	public JarCompilationResources(byte compilationId, int version,
			HashMap<String, IResourceItem> resources) {
		this.compilationId = compilationId;
		this.version = version;
		this.resources = resources;
	}

	@Override
	public byte getCompilationId() {
		return compilationId;
	}

	@Override
	public int getVersion() {
		return version;
	}

	@Override
	public Iterator<IResourceItem> iterator() {
		return resources.values().iterator();
	}

	@Override
	public IResourceItem getResource(String name) throws IOException {
		if (resources != null) {
			return resources.get(name);
		} else {
			return null;
		}
	}

}
