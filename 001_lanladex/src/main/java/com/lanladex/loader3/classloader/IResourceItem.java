package com.lanladex.loader3.classloader;

import java.net.URL;

/**
 * A named resource with a version and its data.
 */
public interface IResourceItem {

	public String getName();

	public short getVersion();

	public byte[] getBytes();

	public URL getURL();
}
