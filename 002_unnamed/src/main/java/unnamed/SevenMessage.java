package unnamed;

import java.nio.ByteBuffer;

/** A reply whose body beyond its type is not known. */
public final class SevenMessage extends BaseMessage implements ParsedMessage {
    public SevenMessage(ByteBuffer buf) {
        super(buf);
    }
}
