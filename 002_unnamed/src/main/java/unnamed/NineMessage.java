package unnamed;

import java.nio.ByteBuffer;

/** A reply whose body beyond its type is not known. */
public final class NineMessage extends BaseMessage implements ParsedMessage {
    public NineMessage(ByteBuffer buf) {
        super(buf);
    }
}
