/*
 * Serves a fixed byte array as the content of any URL opened through this handler. This lets
 * in-memory resource data be reached through the standard URL and URLConnection calls.
 */
package com.lanladex.loader3.classloader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * A URL stream handler whose connections read the given bytes.
 */
public class ByteArrayURLStream extends URLStreamHandler {

	private final byte[] data;

	public ByteArrayURLStream(byte[] data) {
		this.data = data;
	}

	@Override
	protected URLConnection openConnection(URL u) {
		return new URLConnection(u) {

			@Override
			public void connect() {
				// Nothing is opened; connect only marks the connection as connected.
				connected = true;
			}

			@Override
			public InputStream getInputStream() {
				// Each call wraps the same array in a new stream, so every read starts at byte 0.
				return new ByteArrayInputStream(data);
			}
		};
	}
}
