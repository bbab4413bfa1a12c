/*
 * Writes DER tag-length-value triples: one tag byte, the definite length (short or long form),
 * then the contents.
 */
package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DerOutputStream extends FilterOutputStream {
    public DerOutputStream(OutputStream out) {
        super(out);
    }

    public void writeTagged(int tag, byte[] contents) throws IOException {
        out.write(tag);
        int len = contents.length;
        if (len < 0x80) {
            out.write(len);
        } else {
            int n = (39 - Integer.numberOfLeadingZeros(len)) / 8;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) out.write(len >>> (8 * i));
        }
        out.write(contents);
    }
}
