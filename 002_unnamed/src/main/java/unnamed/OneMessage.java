package unnamed;

import java.nio.ByteBuffer;

/** A reply whose body beyond its type is not known. */
public final class OneMessage extends BaseMessage implements ParsedMessage {
    public OneMessage(ByteBuffer buf) {
        super(buf);
    }
}
