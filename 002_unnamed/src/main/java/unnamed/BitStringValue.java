/*
 * Holds a BIT STRING as its content bytes plus a count of unused trailing bits. fromObject accepts
 * an existing value, a raw encoding whose first content byte is the unused-bit count, or a wrapper
 * that it unwraps recursively. encodeTo writes the same layout back under tag 3. toString gives
 * '#' followed by the hex of the full DER encoding.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * 
 * ASN.1 BIT STRING value.
 */
public final class BitStringValue extends Asn1Object {
	private byte[] bytes;
	private int unusedBits;
	private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

	public static BitStringValue fromObject(Object bit) {
		// Null passes through as null.
		if (bit == null || bit instanceof BitStringValue) return ((BitStringValue) bit);
		if (bit instanceof RawEncoding) {
			RawEncoding raw = (RawEncoding) bit;
			byte[] contents = raw.getContents();
			// The content must hold at least the count byte. For example, content 0x06 0xAB 0xC0
			// gives unusedBits 6 and bytes 0xAB 0xC0.
			int unusedBits = contents[0];

            byte[] bString = new byte[contents.length - 1];
			System.arraycopy(contents, 1, bString, 0, bString.length);
			return new BitStringValue(bString, unusedBits);
		}
		if (bit instanceof Asn1Wrapper) return fromObject(((Asn1Wrapper) bit).unwrap());

        throw new IllegalArgumentException("illegal object in getInstance: " + bit.getClass().getName());
	}

	public BitStringValue(byte[] bytes, int unusedBits) {
		this.bytes = bytes;
		this.unusedBits = unusedBits;
	}

    public final byte[] getBytes() {
		return bytes;
	}
    @Override
	final void encodeTo(DerOutputStream out) throws IOException {
		byte[] stuff = new byte[bytes.length + 1];

        stuff[0] = (byte) unusedBits;
		System.arraycopy(bytes, 0, stuff, 1, stuff.length - 1);
		out.writeTagged(3, stuff);
	}

	@Override
	public final int hashCode() {
		// The hash combines the count with a hash of the bytes, matching asn1Equals, which
		// compares both.
		return unusedBits ^ Arrays.hashCode(bytes);
	}

    @Override
	protected final boolean asn1Equals(Asn1Primitive o) {
		if (!(o instanceof BitStringValue)) return false;
		BitStringValue other = (BitStringValue) o;
		return this.unusedBits == other.unusedBits && Arrays.equals(this.bytes, other.bytes);
	}

	private String toHexString() {
		StringBuffer thisbuf = new StringBuffer("#");
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DerEncoder aOut = new DerEncoder(bOut);

		try {
			aOut.encode(this);
		} catch (IOException e) {
			throw new RuntimeException("internal error encoding BitString");
		}

		byte[] string = bOut.toByteArray();

		for (int i = 0; i != string.length; i++) {
			// Each byte becomes two hex digits, high nibble first; for example, 0x3A becomes "3A".
			thisbuf.append(HEX_CHARS[(string[i] >>> 4) & 0xf]);
			thisbuf.append(HEX_CHARS[string[i] & 0xf]);
		}

		return thisbuf.toString();
	}
    @Override
    public final String toString() {
        return toHexString();
    }
}
