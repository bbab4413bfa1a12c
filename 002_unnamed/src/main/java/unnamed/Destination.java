/*
 * Reads a length-prefixed key encoding from a buffer and parses it into an RsaPublicKey only when
 * first needed, keeping the result in the inherited cache field. Equality and hashing both use the
 * parsed key, so comparing two values triggers parsing.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * Holds an encoded public key that is parsed on first use.
 */

public class Destination extends CachedValue {

    private byte[] value;

    private Destination(ByteBuffer buf) {
        // Layout: a marker byte asserted to be 1, two skipped bytes, a signed short length, then
        // that many key bytes.
        byte b = buf.get();
        assert b == 1;
        buf.get();
        buf.get();
        int len = buf.getShort();
        value = new byte[len];
        buf.get(value);
    }

    @Override
    protected final RsaPublicKey getPublicKey() {
        if (cache == null) cache = CryptoUtil.parsePublicKey(value);
        return cache;
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof Destination && ((Destination) other).getPublicKey().equals(getPublicKey());
    }
    
    @Override
    public final int hashCode() {
        return getPublicKey().hashCode();
    }

    public static Destination decode(ByteBuffer buf) {
        return new Destination(buf);
    }

}
