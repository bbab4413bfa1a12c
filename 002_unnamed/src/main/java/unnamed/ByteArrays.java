package unnamed;

import java.util.Arrays;

public final class ByteArrays {
    private ByteArrays() {
    }

    public static boolean equal(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
