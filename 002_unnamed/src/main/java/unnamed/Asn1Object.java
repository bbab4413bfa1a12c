/*
 * Base of the ASN.1 values. encodeTo writes the DER form; equality goes through asn1Equals, which
 * by default compares the DER encodings.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

public abstract class Asn1Object implements Asn1Primitive {
    abstract void encodeTo(DerOutputStream out) throws IOException;

    boolean asn1Equals(Asn1Primitive o) {
        return o instanceof Asn1Object && Arrays.equals(encoded(), ((Asn1Object) o).encoded());
    }

    final byte[] encoded() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            new DerEncoder(bytes).encode(this);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof Asn1Primitive && asn1Equals((Asn1Primitive) o);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(encoded());
    }
}
