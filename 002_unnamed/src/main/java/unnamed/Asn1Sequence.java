/*
 * An ASN.1 SEQUENCE: its elements in order.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public final class Asn1Sequence extends Asn1Object {
    private final List<Asn1Object> items;

    public Asn1Sequence(List<Asn1Object> items) {
        this.items = items;
    }

    public final Asn1Object get(int index) {
        return items.get(index);
    }

    /**
     * The elements are encoded into a buffer first, because DER writes the length before the
     * contents; then all goes out under tag 0x30.
     */
    @Override
    final void encodeTo(DerOutputStream out) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DerOutputStream dOut = new DerOutputStream(bytes);
        for (Asn1Object item : items) item.encodeTo(dOut);
        out.writeTagged(0x30, bytes.toByteArray());
    }
}
