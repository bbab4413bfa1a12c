/*
 * A message digest fed in pieces.
 */
package unnamed;

public interface Digest {
    void update(byte[] in, int off, int len);

    /** Writes the digest to out and resets; returns its length. */
    int doFinal(byte[] out);
}
