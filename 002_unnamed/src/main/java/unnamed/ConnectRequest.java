/*
 * Encodes a connect request as the destination's RSA modulus and exponent, each a two-byte length
 * and then its bytes, followed by the retry path. The payload type is CONNECT.
 */
package unnamed;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/** Asks the server for the session of the destination key: its modulus, exponent and the retry path. */
public final class ConnectRequest extends Stream {
    private final Destination destination;
    private final String retryPath;

    public ConnectRequest(Destination destination, ResponseHandler handler, String retryPath) {
        this.destination = destination;
        this.retryPath = retryPath;
    }

    @Override
    public void encode(ByteBuffer buf) {
        RsaPublicKey key = destination.getPublicKey();
        putBytes(key.getModulus(), buf);
        putBytes(key.getExponent(), buf);
        BufferSerializer.putString(retryPath, buf);
    }

    private static void putBytes(BigInteger value, ByteBuffer buf) {
        // toByteArray adds a leading zero when the top bit is set, so a 2048-bit modulus takes 257
        // bytes.
        byte[] bytes = value.toByteArray();
        buf.putShort((short) bytes.length).put(bytes);
    }

    @Override
    public PayloadType getPayloadType() {
        return PayloadType.CONNECT;
    }
}
