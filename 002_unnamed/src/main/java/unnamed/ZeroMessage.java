package unnamed;

import java.nio.ByteBuffer;

/** A reply whose body beyond its type is not known. */
public final class ZeroMessage extends BaseMessage implements ParsedMessage {
    public ZeroMessage(ByteBuffer buf) {
        super(buf);
    }
}
