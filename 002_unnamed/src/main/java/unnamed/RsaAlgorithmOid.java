/*
 * rsaEncryption (PKCS #1).
 */
package unnamed;

public final class RsaAlgorithmOid {
    public static final ObjectIdentifier OID = new ObjectIdentifier("1.2.840.113549.1.1.1");

    /**
     * Holds only the OID constant, so it is never instantiated.
     */
    private RsaAlgorithmOid() {
    }
}
