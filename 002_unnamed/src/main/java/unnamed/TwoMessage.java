package unnamed;

import java.nio.ByteBuffer;

/** A reply whose body beyond its type is not known. */
public final class TwoMessage extends BaseMessage implements ParsedMessage {
    public TwoMessage(ByteBuffer buf) {
        super(buf);
    }
}
