/*
 * Serves a compilation from a ZipFile opened by the caller, reading entry bytes and versions on
 * demand instead of caching them. getResource looks up a single entry; the inner iterator walks
 * every entry in the file's order and builds an item at each step. Both use ZipUtil for the bytes
 * and for the version in the extra field.
 */
package com.lanladex.loader3.compilation.impl;

import com.lanladex.loader3.classloader.IResourceItem;
import com.lanladex.loader3.classloader.ResourceItem;
import com.lanladex.loader3.compilation.ICompilationResources;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class ZipCompilationResources implements ICompilationResources {

	class ZipCompilationIterator implements Iterator<IResourceItem> {

		private final ZipFile zipFile;

		private final Enumeration<? extends ZipEntry> zipEnum;

		public ZipCompilationIterator(ZipFile zipFile) {
			this.zipFile = zipFile;
			this.zipEnum = zipFile.entries();
		}

		@Override
		public boolean hasNext() {
			return zipEnum.hasMoreElements();
		}

		@Override
		public IResourceItem next() {
			ZipEntry entry = zipEnum.nextElement();
			try {
				return new ResourceItem(entry.getName(), ZipUtil.extractVersion(entry), ZipUtil.readEntry(zipFile, entry));
			} catch (IOException e) {
				// Iterator.next can't throw checked exceptions, so a read failure surfaces as a
				// RuntimeException wrapping the IOException.
				throw new RuntimeException(e);
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

	private final byte compilationId;

	private final int version;

	private final ZipFile zipFile;

	public ZipCompilationResources(byte compilationId, int version,
			ZipFile zipFile) {
		this.compilationId = compilationId;
		this.version = version;
		this.zipFile = zipFile;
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
	public IResourceItem getResource(String name) throws IOException {
		ZipEntry entry = zipFile.getEntry(name);
		// Unlike the iterator, this skips directory entries, returning null for them just as for
		// absent names.
		if (entry != null && !entry.isDirectory()) {
			return new ResourceItem(name, ZipUtil.extractVersion(entry), ZipUtil.readEntry(zipFile, entry));
		} else {
			return null;
		}
	}

	@Override
	public Iterator<IResourceItem> iterator() {
		return new ZipCompilationIterator(zipFile);
	}

}
