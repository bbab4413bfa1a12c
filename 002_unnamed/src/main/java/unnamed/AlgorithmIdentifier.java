/*
 * X.509 AlgorithmIdentifier: SEQUENCE { OBJECT IDENTIFIER, optional parameters }.
 */
package unnamed;

public final class AlgorithmIdentifier {
    private final ObjectIdentifier algorithm;

    public AlgorithmIdentifier(Asn1Sequence seq) {
        // Only the first element, the OID, is read; parameters after it are not kept.
        algorithm = ObjectIdentifier.fromObject(seq.get(0));
    }

    public final ObjectIdentifier getAlgorithm() {
        return algorithm;
    }
}
