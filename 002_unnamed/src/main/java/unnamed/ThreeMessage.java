package unnamed;

import java.nio.ByteBuffer;

/** A reply whose body beyond its type is not known. */
public final class ThreeMessage extends BaseMessage implements ParsedMessage {
    public ThreeMessage(ByteBuffer buf) {
        super(buf);
    }
}
