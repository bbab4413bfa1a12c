/*
 * Carries an operation byte and two ints as message type 6. Instances are built either from values
 * to send or from a received buffer, and parse and encode handle the same fields in the same
 * order.
 */
package unnamed;

import java.nio.ByteBuffer;

/** Message type 6: an operation code with two numbers; the server's reply to one is one too. */
public final class MessageFrame extends MessageFactory implements ParsedMessage {
    private byte opCode;
    private int data;
    private int dataCode;

    public MessageFrame(byte opCode, int data, int dataCode) {
        // Sets the inherited type, so frames built for sending are written as type 6.
        this.type = 6;
        this.opCode = opCode;
        this.data = data;
        this.dataCode = dataCode;
    }

    public MessageFrame(ByteBuffer buf) {
        super(buf);
    }

    @Override
    public void parse(ByteBuffer buf) {
        // Reads in encode's order, one byte then two ints, which is nine bytes after the
        // superclass part.
        super.parse(buf);
        opCode = buf.get();
        data = buf.getInt();
        dataCode = buf.getInt();
    }

    @Override
    public void encode(ByteBuffer buf) {
        super.encode(buf);
        buf.put(opCode).putInt(data).putInt(dataCode);
    }

    @Override
    public PayloadType getPayloadType() {
        return PayloadType.FRAME;
    }

    @Override
    public String toString() {
        return "MessageFrame[opCode=" + opCode + ", data=" + data + ", dataCode=" + dataCode + "]";
    }
}
