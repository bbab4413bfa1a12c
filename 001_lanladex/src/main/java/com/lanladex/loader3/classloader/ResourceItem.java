package com.lanladex.loader3.classloader;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A named resource item with a version and its data.
 */
public class ResourceItem implements IResourceItem {
	
    protected String name;
    protected short version;
    protected byte[] data;

    public ResourceItem(String name, short version, byte[] data) {
        this.name = name;
        this.version = version;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public short getVersion() {
        return version;
    }

    public byte[] getBytes() {
        return data;
    }
    
    public URL getURL() {
    	try {
			// Uses the custom "lanladex" protocol with a handler serving the bytes in memory, so no
			// URL stream handler factory needs to know the scheme.
			return new URL("lanladex", null, 0, name, new ByteArrayURLStream(data));
		} catch (MalformedURLException e) {
			// Wrapped unchecked because the interface method declares no exceptions.
			throw new RuntimeException(e);
		}
	}
}
