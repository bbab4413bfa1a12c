/*
 * An ASN.1 value kept as its tag and content bytes (INTEGER, NULL and any tag not decoded further).
 */
package unnamed;

import java.io.IOException;

public final class RawEncoding extends Asn1Object {
    private final int tag;
    private final byte[] contents;

    public RawEncoding(int tag, byte[] contents) {
        this.tag = tag;
        this.contents = contents;
    }

    public final byte[] getContents() {
        return contents;
    }

    @Override
    final void encodeTo(DerOutputStream out) throws IOException {
        out.writeTagged(tag, contents);
    }
}
