/*
 * Reads DER values from a byte array: SEQUENCE, OBJECT IDENTIFIER and BIT STRING are decoded,
 * every other tag (INTEGER, NULL, ...) is kept as a RawEncoding. Only definite lengths and
 * single-byte tags, as DER for an RSA public key uses. The flags byte is taken as given; no flag
 * is defined.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Asn1InputStream {
    private final byte[] data;
    private int pos;

    public Asn1InputStream(byte[] data, byte flags) {
        this.data = data;
    }

    public final Asn1Object readObject() throws IOException {
        int tag = next();
        int len = next();
        if (len >= 0x80) {
            int n = len & 0x7f;
            if (n == 0 || n > 3) throw new IOException("unsupported DER length form");
            for (len = 0; n > 0; n--) len = (len << 8) | next();
        }
        if (len > data.length - pos) throw new EOFException("DER length exceeds data");
        byte[] contents = Arrays.copyOfRange(data, pos, pos += len);
        switch (tag) {
            case 0x30:
                Asn1InputStream in = new Asn1InputStream(contents, (byte) 0);
                List<Asn1Object> items = new ArrayList<>();
                while (in.pos < contents.length) items.add(in.readObject());
                return new Asn1Sequence(items);
            case 6:
                return ObjectIdentifier.fromObject(new RawEncoding(tag, contents));
            case 3:
                return BitStringValue.fromObject(new RawEncoding(tag, contents));
            default:
                return new RawEncoding(tag, contents);
        }
    }

    private int next() throws EOFException {
        if (pos >= data.length) throw new EOFException("DER data ends early");
        return data[pos++] & 0xff;
    }
}
