package unnamed;

import java.nio.ByteBuffer;

/** A reply whose body beyond its type is not known. */
public final class FiveMessage extends BaseMessage implements ParsedMessage {
    public FiveMessage(ByteBuffer buf) {
        super(buf);
    }
}
