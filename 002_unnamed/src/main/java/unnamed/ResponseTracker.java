package unnamed;

import java.nio.ByteBuffer;

/** Encodes the commands sent in the session that a ResponseHandler's connect request opened. */
public final class ResponseTracker implements FrameEncoder {
    private Stream stream;

    public ResponseTracker(ResponseHandler handler) {
    }

    public void track(Stream stream, short id) {
        this.stream = stream;
    }

    @Override
    public void encode(ByteBuffer buf) {
        stream.encode(buf);
    }
}
