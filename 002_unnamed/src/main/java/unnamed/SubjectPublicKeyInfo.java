/*
 * X.509 SubjectPublicKeyInfo: SEQUENCE { AlgorithmIdentifier, BIT STRING holding the key }.
 */
package unnamed;

import java.io.IOException;

public final class SubjectPublicKeyInfo {
    private final AlgorithmIdentifier algorithmId;
    private final BitStringValue keyData;

    public SubjectPublicKeyInfo(Asn1Sequence seq) {
        algorithmId = new AlgorithmIdentifier((Asn1Sequence) seq.get(0));
        keyData = BitStringValue.fromObject(seq.get(1));
    }

    public final AlgorithmIdentifier getAlgorithmId() {
        return algorithmId;
    }

    /** The key parsed out of the BIT STRING. */
    public final Asn1Object getPublicKeyData() throws IOException {
        return new Asn1InputStream(keyData.getBytes(), (byte) 0).readObject();
    }
}
