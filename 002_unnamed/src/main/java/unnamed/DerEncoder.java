/*
 * Writes ASN.1 values in DER to a stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class DerEncoder {
    private final DerOutputStream out;

    public DerEncoder(OutputStream out) {
        this.out = new DerOutputStream(out);
    }

    public final void encode(Asn1Object obj) throws IOException {
        obj.encodeTo(out);
    }
}
