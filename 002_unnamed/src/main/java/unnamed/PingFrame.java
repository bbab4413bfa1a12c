/*
 * The 17-byte header before each frame body, both ways: marker 0xFE, flags, payload type,
 * sequence id (short), body size (int), sent-at millis (long). A lone 0xFD is a terminator.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class PingFrame {
    static final int HEADER_SIZE = 17;
    static final byte MARKER = (byte) 0xFE;
    static final int CALLBACK = 1, MORE = 2, COMMAND = 4, ERROR = 8;

    private final int flags;
    private final byte payloadType;
    private final short id;
    private final int size;

    /** The header of an outgoing frame whose body lies between body's position and limit. */
    public PingFrame(Stream stream, short id, boolean hasCallback, boolean more, boolean hasCommand, ByteBuffer body) {
        this((hasCallback ? CALLBACK : 0) | (more ? MORE : 0) | (hasCommand ? COMMAND : 0),
             (byte) stream.getPayloadType().ordinal(), id, body.remaining());
    }

    private PingFrame(int flags, byte payloadType, short id, int size) {
        this.flags = flags;
        this.payloadType = payloadType;
        this.id = id;
        this.size = size;
    }

    /** Reads a received header. */
    static PingFrame read(ByteBuffer buf) throws IOException {
        byte marker = buf.get();
        if (marker != MARKER) throw new IOException("Bad frame marker " + marker);
        PingFrame frame = new PingFrame(buf.get(), buf.get(), buf.getShort(), buf.getInt());
        buf.getLong();
        return frame;
    }

    public void writeHeader(ByteBuffer buf) {
        buf.put(MARKER).put((byte) flags).put(payloadType).putShort(id).putInt(size).putLong(Clock.currentTimeMillis());
    }

    public int getSize() {
        return size;
    }

    public short getId() {
        return id;
    }

    /** The body is a Response. */
    public boolean isError() {
        return (flags & ERROR) != 0;
    }

    /** More replies to the same request follow this one. */
    public boolean isReply() {
        return (flags & MORE) != 0;
    }

    public String describe() {
        return "PingFrame[id=" + id + ", size=" + size + ", flags=" + flags + ", payload=" + payloadType + "]";
    }
}
