/*
 * Marks an RSA private key in CRT form; this client holds public keys only.
 */
package unnamed;

public interface RsaPrivateCrtKey {
}
