/*
 * SHA-256 through the JDK.
 */
package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Sha256Digest implements Digest {
    private final MessageDigest md;

    public Sha256Digest() {
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform must provide SHA-256, so this wrapped checked exception is not
            // expected in practice.
            throw new IllegalStateException(ex);
        }
    }

    public final void update(byte[] in, int off, int len) {
        md.update(in, off, len);
    }

    public final int doFinal(byte[] out) {
        // digest() also resets md for the next input; out needs room for all 32 bytes or arraycopy
        // throws.
        byte[] hash = md.digest();
        System.arraycopy(hash, 0, out, 0, hash.length);
        return hash.length;
    }
}
