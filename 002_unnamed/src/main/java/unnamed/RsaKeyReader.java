/*
 * Reads an RSAPublicKey: SEQUENCE { INTEGER modulus, INTEGER publicExponent }.
 */
package unnamed;

import java.math.BigInteger;

public final class RsaKeyReader {
    private final Asn1Sequence seq;

    public RsaKeyReader(Asn1Sequence seq) {
        this.seq = seq;
    }

    public final BigInteger readModulus() {
        // Element 0 must be a RawEncoding; BigInteger(byte[]) reads its content octets as
        // big-endian two's complement, so a DER leading zero byte keeps the value positive.
        return new BigInteger(((RawEncoding) seq.get(0)).getContents());
    }

    public final BigInteger readExponent() {
        return new BigInteger(((RawEncoding) seq.get(1)).getContents());
    }
}
