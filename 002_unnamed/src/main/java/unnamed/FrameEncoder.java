package unnamed;

import java.nio.ByteBuffer;

/** Writes a frame body into a buffer (may throw BufferOverflowException: the caller grows it). */
public interface FrameEncoder {
    void encode(ByteBuffer buf);
}
