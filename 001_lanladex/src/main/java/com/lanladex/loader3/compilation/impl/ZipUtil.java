/*
 * Reads whole zip entries into byte arrays and packs a compilation version into, and out of, a zip
 * entry's two-byte extra field.
 */
package com.lanladex.loader3.compilation.impl;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class ZipUtil {

	public static byte[] readEntry(ZipFile zipFile, ZipEntry entry)
			throws IOException {
		InputStream is = zipFile.getInputStream(entry);
		// The array is sized from available(); the loop reads until the array is full and throws
		// EOFException if the stream ends first.
		int len = is.available();
		byte[] data;
		try {
			data = new byte[len];
			int pos = 0;
			while (pos < data.length) {
				// copy data from getInputStream()
				int res = is.read(data, pos, data.length - pos);
				if (res <= 0)
					throw new EOFException(new StringBuilder(
							"unexpected eof while reading ").append(entry)
							.toString());
				pos += res;
			}
			return data;
		} finally {
			is.close();
		}
	}

	// the version is stored as two big-endian bytes in the entry's extra field
	public static short extractVersion(ZipEntry entry) {
		byte[] extra = entry.getExtra();
		if (extra == null || extra.length < 2) {
			return -1;
		} else {
			// The first byte stays signed, so the sign survives a round trip: 300 encodes as 1, 44
			// and decodes to 1×256+44 = 300, while -1 encodes as 0xff, 0xff and decodes to
			// -256+255 = -1.
			return (short) (extra[0] * 256 + (extra[1] & 0xff));
		}
	}

	public static byte[] encodeVersion(short version) {
		byte[] b = new byte[2];
		b[0] = (byte) (version >> 8);
		b[1] = (byte) (version & 0xff);
		return b;
	}

}
