package unnamed;

import java.nio.ByteBuffer;

/** A reply whose body beyond its type is not known. */
public final class FourMessage extends BaseMessage implements ParsedMessage {
    public FourMessage(ByteBuffer buf) {
        super(buf);
    }
}
