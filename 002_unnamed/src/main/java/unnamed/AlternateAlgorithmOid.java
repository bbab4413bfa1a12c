/*
 * id-ea-rsa (X.509 RSA encryption algorithm).
 */
package unnamed;

public final class AlternateAlgorithmOid {
    public static final ObjectIdentifier OID = new ObjectIdentifier("2.5.8.1.1");

    private AlternateAlgorithmOid() {
    }
}
