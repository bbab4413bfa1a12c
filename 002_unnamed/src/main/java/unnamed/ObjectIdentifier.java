/*
 * Holds an OBJECT IDENTIFIER as its dotted string form. The byte constructor decodes base-128
 * sub-identifiers from DER contents and splits the first into two arcs. The string constructor
 * only checks the dotted syntax. encodeTo walks the arcs with DotTokenizer, merges the first two
 * as first*40+second, and writes each arc in base 128 with the high bit set on all but the last
 * byte. Equality and hashing use the string alone.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * 
 * ASN.1 OBJECT IDENTIFIER value.
 */
public final class ObjectIdentifier extends Asn1Object {
	private String oid;

	/**
	 * Return an OID from a tagged object.
	 * 
	 * @param wrapper
	 *            the tagged object.
	 * @return the OID
	 */
	public static ObjectIdentifier fromObject(Object wrapper) {
		// Null passes through, an existing value is returned as it is, raw content goes to the
		// decoding constructor, and wrappers are unwrapped recursively.
		if (wrapper == null || wrapper instanceof ObjectIdentifier) return ((ObjectIdentifier) wrapper);
		if (wrapper instanceof RawEncoding) return new ObjectIdentifier(((RawEncoding) wrapper).getContents());
		if (wrapper instanceof Asn1Wrapper) return fromObject(((Asn1Wrapper) wrapper).unwrap());

        throw new IllegalArgumentException("illegal object in getInstance: " + wrapper.getClass().getName());
	}

	ObjectIdentifier(byte[] bytes) {
		StringBuffer buffer = new StringBuffer();
		long longValue = 0;
		BigInteger bigValue = null;
		boolean first = true;

		for (int i = 0; i != bytes.length; i++) {
			// Masking gives the unsigned byte value, 0 to 255.
			int b = bytes[i] & 0xff;

			// The arc stays in a long while it is below 2^55, so one more 7-bit shift cannot
			// overflow. Past that point, the arc continues in a BigInteger.
			if (longValue < 0x80000000000000L) {
				// Each byte contributes its low seven bits; for example, bytes 0x86 0x48 give
				// 6*128+72 = 840.
				longValue = longValue * 128 + (b & 0x7f);
				if ((b & 0x80) == 0) // end of number reached
				{
					if (first) {
						// The first value packs two arcs as first*40+second. Values below 40 give
						// arc 0, values from 40 to 79 give arc 1, and values of 80 or more give
						// arc 2 with the whole remainder kept. For example, 42 becomes "1.2" and
						// 100 becomes "2.20".
						switch ((int) longValue / 40) {
                            case 0:
                                buffer.append('0');
                                break;
                            case 1:
                                buffer.append('1');
                                longValue -= 40;
                                break;
                            default:
                                buffer.append('2');
                                longValue -= 80;
                                break;
						}
						first = false;
					}

					buffer.append('.');
					buffer.append(longValue);
					longValue = 0;
				}
			} else {
				if (bigValue == null) {
					// The BigInteger is seeded with the bits gathered in the long so far.
					bigValue = BigInteger.valueOf(longValue);
				}
				bigValue = bigValue.shiftLeft(7).or(BigInteger.valueOf((b & 0x7f)));
				if ((b & 0x80) == 0) {
					buffer.append('.');
					buffer.append(bigValue);
					bigValue = null;
					// Both accumulators are reset, so the next arc starts again in the long path.
					longValue = 0;
				}
			}
		}
		this.oid = buffer.toString();
	}

	public ObjectIdentifier(String identifier) {
		boolean broken = true;
		// Requires a first arc of 0, 1 or 2, then a dot, then at least one more character.
		if (identifier.length() >= 3 && identifier.charAt(1) == '.') {
			char first = identifier.charAt(0);
			if (first >= '0' && first <= '2') {
				// walking backwards, each dot must follow a digit and the last char checked must be a digit
				for (int i = identifier.length() - 1; i >= 2; i--) {
					char ch = identifier.charAt(i);

					if ('0' <= ch && ch <= '9') {
						broken = false;
					} else if (ch == '.') {
						if (broken) break;
						broken = true;
					} else {
						broken = true;
						break;
					}
				}
			}
		}
		if (!broken) {
			this.oid = identifier;
			
		} else {
			throw new IllegalArgumentException("string " + identifier + " not an OID");
		}
	}

	private static void writeSubidentifier(OutputStream out, long r) throws IOException {
        // Each branch writes the value in the fewest 7-bit groups; for example, 840 becomes 0x86
        // 0x48. OutputStream.write keeps only the low eight bits, so the higher bits left in each
        // shifted value are discarded.
        if (r < 128) {
			out.write((int) r);
			return;
		} else if (r < 16384) {
			out.write((int) (r >> 7) | 0x80);
			out.write((int) (r) & 0x7f);
			return;
		} else if (r < 2097152) {
			out.write((int) (r >> 14) | 0x80);
			out.write((int) (r >> 7) | 0x80);
			out.write((int) (r) & 0x7f);
			return;
		} else if (r < 268435456) {
			out.write((int) (r >> 21) | 0x80);
			out.write((int) (r >> 14) | 0x80);
			out.write((int) (r >> 7) | 0x80);
			out.write((int) (r) & 0x7f);
			return;
		} else if (r < 34359738368L) {
			out.write((int) (r >> 28) | 0x80);
			out.write((int) (r >> 21) | 0x80);
			out.write((int) (r >> 14) | 0x80);
			out.write((int) (r >> 7) | 0x80);
			out.write((int) (r) & 0x7f);
			return;
		} else if (r < 4398046511104L) {
			out.write((int) (r >> 35) | 0x80);
			out.write((int) (r >> 28) | 0x80);
			out.write((int) (r >> 21) | 0x80);
			out.write((int) (r >> 14) | 0x80);
			out.write((int) (r >> 7) | 0x80);
			out.write((int) (r) & 0x7f);
			return;
		} else if (r < 562949953421312L) {
			out.write((int) (r >> 42) | 0x80);
			out.write((int) (r >> 35) | 0x80);
			out.write((int) (r >> 28) | 0x80);
			out.write((int) (r >> 21) | 0x80);
			out.write((int) (r >> 14) | 0x80);
			out.write((int) (r >> 7) | 0x80);
			out.write((int) (r) & 0x7f);
			return;
		} else if (r < 72057594037927936L) {
			out.write((int) (r >> 49) | 0x80);
			out.write((int) (r >> 42) | 0x80);
			out.write((int) (r >> 35) | 0x80);
			out.write((int) (r >> 28) | 0x80);
			out.write((int) (r >> 21) | 0x80);
			out.write((int) (r >> 14) | 0x80);
			out.write((int) (r >> 7) | 0x80);
			out.write((int) (r) & 0x7f);
			return;
		}
		// Values of 2^56 and above take nine groups.
		out.write((int) (r >> 56) | 0x80);
		out.write((int) (r >> 49) | 0x80);
		out.write((int) (r >> 42) | 0x80);
		out.write((int) (r >> 35) | 0x80);
		out.write((int) (r >> 28) | 0x80);
		out.write((int) (r >> 21) | 0x80);
		out.write((int) (r >> 14) | 0x80);
		out.write((int) (r >> 7) | 0x80);
		out.write((int) (r) & 0x7f);
	}

	private static void writeBigSubidentifier(OutputStream out, BigInteger r) throws IOException {
        // Counts the 7-bit groups, rounded up. A zero value has bit length 0 and is written as a
        // single zero byte.
        int bytesNeeded = (r.bitLength() + 6) / 7;
		if (bytesNeeded == 0) {
			out.write(0);
		} else {
			byte[] tmp = new byte[bytesNeeded];
			for (int i = bytesNeeded - 1; i >= 0; i--) {
				// Fills from the last byte backwards, setting the continuation bit on every byte;
				// it is then cleared on the final byte below.
				tmp[i] = (byte) (r.intValue() | 0x80);
				r = r.shiftRight(7);
			}
			tmp[bytesNeeded - 1] &= 0x7f;
			out.write(tmp);
		}
	}
    @Override
	final void encodeTo(DerOutputStream out) throws IOException {
		DotTokenizer tok = new DotTokenizer(this.oid);
		ByteArrayOutputStream arrOut = new ByteArrayOutputStream();
        DerOutputStream dOut = new DerOutputStream(arrOut);

        // The first two arcs are merged into one value; for example, "1.2.840" writes 42 and then
        // 840.
        writeSubidentifier(arrOut, Integer.parseInt(tok.nextToken()) * 40 + Integer.parseInt(tok.nextToken()));
		while (tok.hasMore()) {
			String token = tok.nextToken();
			// Tokens shorter than 18 digits always fit in a long, since the largest is seventeen
			// nines; longer tokens go through BigInteger.
			if (token.length() < 18) {
				long l = Long.parseLong(token);
				writeSubidentifier(arrOut, l);
			} else {
				BigInteger b = new BigInteger(token);
				writeBigSubidentifier(arrOut, b);
			}
		}
		dOut.close();
		// The collected sub-identifier bytes are written under tag 6.
		out.writeTagged(6, arrOut.toByteArray());
	}

    @Override
    public final int hashCode() {
        return oid.hashCode();
    }

	@Override
	final boolean asn1Equals(Asn1Primitive o) {
		if (!(o instanceof ObjectIdentifier)) return false;
		return oid.equals(((ObjectIdentifier) o).oid);
	}

    @Override
    public final String toString() {
        return oid;
    }
}
