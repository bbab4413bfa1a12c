/*
 * An ASN.1 value that wraps another one (such as an explicitly tagged value).
 */
package unnamed;

public interface Asn1Wrapper {
    Object unwrap();
}
