/*
 * Stream subtype that marks itself self-dispatching and reports message type 17. It turns a
 * received buffer into a concrete message chosen by the type field read from that buffer. The
 * payload type and any further parsing are left to subclasses.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * 
 * A class represents a message factory.
 */
public abstract class MessageFactory extends Stream {

    public MessageFactory() {
    }

    public MessageFactory(ByteBuffer buf) {
        super(buf);
    }

    @Override
    public final boolean isSelfDispatching() {
        return true;
    }

    @Override
    public void parse(ByteBuffer buf) {
        super.parse(buf);
    }

    @Override
    public final byte getMessageType() {
        return 17;
    }

    /**
     * Creates an internal BaseMessage object that reflects the type field in
     * the buffer.
     */
    @Override
    public final ParsedMessage createResponse(ByteBuffer buf) {
        // Each type value from 0 to 9 maps to one concrete BaseMessage subclass, built from the
        // same buffer.
        byte type = BaseMessage.readType(buf);
        BaseMessage message;
        switch (type) {
        case 0:
            message = new ZeroMessage(buf);
            break;
        case 1:
            message = new OneMessage(buf);
            break;
        case 2:
            message = new TwoMessage(buf);
            break;
        case 3:
            message = new ThreeMessage(buf);
            break;
        case 4:
            message = new FourMessage(buf);
            break;
        case 5:
            message = new FiveMessage(buf);
            break;
        case 6:
            message = new MessageFrame(buf);
            break;
        case 7:
            message = new SevenMessage(buf);
            break;
        case 8:
            message = new ServerRequest(buf);
            break;
        case 9:
            message = new NineMessage(buf);
            break;
        default:
            // Any type outside 0 to 9 ends in a RuntimeException that names the type, read again
            // from the buffer.
            throw new RuntimeException("unknown message type: " + BaseMessage.readType(buf));
        }
        // The cast throws ClassCastException if the chosen subclass is not a ParsedMessage.
        // Frame.dispatch catches that and rethrows with a dump of the body.
        return (ParsedMessage) message;
    }
}
