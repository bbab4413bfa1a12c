/*
 * An ASN.1 value as asn1Equals compares it.
 */
package unnamed;

public interface Asn1Primitive {
}
