/*
 * Runs a small handshake on a connected, non-blocking channel: it sends a fixed request, reads a
 * fixed-length reply and compares it byte for byte with a fixed expected reply. tryComplete is
 * meant to be called again and again by a polling loop. The two buffers keep partial progress
 * between calls, and the first IOException is stored and rethrown by every later call.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

/**
 * Writes a probe request on a freshly connected channel and checks the reply of the server
 */
final class ConnectProbe {

    private static final byte[] REQUEST =     new byte[]{
        (byte) 0xFE, 0x18, 00, 00, (byte) 0xFF,
        00, 00, (byte) 0xFF,
        00, 00, 00,
        01, 01, 00, 01, 00,
        'T', (byte) 0xFF};

    private static final byte[] EXPECTED =    new byte[]{
        (byte) 0xFE, 0x08, 00,
        00, (byte) 0xFF,
        00, 00, (byte) 0xFE,
        00, 00, 00,
        01, 00, (byte) 0xFF,
        00, (byte) 0xFF,
        'E',
        (byte) 0xFE};

    /**
     * Writing advances this buffer's position, so a partial write resumes at the first unsent byte
     * on the next call.
     */
    private ByteBuffer request;
    private ByteBuffer response;
    private IOException failure;

    public ConnectProbe() {
        this.request = ByteBuffer.wrap(REQUEST);
        // Sized to exactly the expected reply, so the buffer is full only once the whole reply has
        // arrived.
        this.response = ByteBuffer.allocate(EXPECTED.length);
    }

    public final boolean tryComplete(SocketChannel channel) throws IOException {
        if (failure != null) throw failure;
        try {
            if (request.hasRemaining()) channel.write(request);
            if (!response.hasRemaining()) return false;
            // A negative count means the server closed its end before the reply was complete.
            if (channel.read(response) < 0) throw new IOException("Connection closed during probe");
            if (response.hasRemaining()) return false;
            if (!Arrays.equals(response.array(), EXPECTED))
                throw new IOException("Got invalid probe: " + Arrays
                                                                   .toString(response.array()));
            return true;
        } catch (IOException e) {
            // Stored so that later calls fail at once without touching the channel again.
            failure = e;
            throw e;
        }
    }

}
