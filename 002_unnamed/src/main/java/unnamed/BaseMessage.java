/*
 * A message body: a type byte (0 to 9, see MessageFactory), then what a subclass adds.
 * Fields of subclasses are set by parse, which the constructor calls: give them no initialisers.
 */
package unnamed;

import java.nio.ByteBuffer;

public abstract class BaseMessage implements FrameEncoder {
    protected byte type;

    public BaseMessage() {
    }

    public BaseMessage(ByteBuffer buf) {
        parse(buf);
    }

    public void parse(ByteBuffer buf) {
        type = buf.get();
    }

    /** The type of the message at the buffer's position, without moving it. */
    public static byte readType(ByteBuffer buf) {
        return buf.get(buf.position());
    }

    /** Commands go out through the connect request's ResponseTracker. */
    public boolean isCommand() {
        return false;
    }

    @Override
    public void encode(ByteBuffer buf) {
        buf.put(type);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + type + "]";
    }
}
