/*
 * A secret key as raw bytes.
 */
package unnamed;

public final class KeyBytes implements CipherParameters {
    private final byte[] bytes;

    public KeyBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public final byte[] getBytes() {
        return bytes;
    }
}
