/*
 * Small byte array helpers.
 */
package unnamed;

public final class ByteUtils {
    private ByteUtils() {
    }

    /** Writes the low len bytes of value big-endian at dst[off]. */
    public static void writeInt(int value, byte[] dst, int off, int len) {
        for (int i = 0; i < len; i++) dst[off + i] = (byte) (value >>> (8 * (len - 1 - i)));
    }
}
