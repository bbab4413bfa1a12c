/*
 * Message of type 8 that carries one string. The text constructor fills type and text for sending;
 * encode writes the superclass fields and then the string, and parse reads them back in that same
 * order, so the two must change together.
 */
package unnamed;

import java.nio.ByteBuffer;

/** Message type 8: a text for the server. */
public final class ServerRequest extends MessageFactory implements ParsedMessage {
    private String text;

    public ServerRequest(String text) {
        this.type = 8;
        this.text = text;
    }

    public ServerRequest(ByteBuffer buf) {
        super(buf);
    }

    @Override
    public void parse(ByteBuffer buf) {
        super.parse(buf);
        text = BufferSerializer.getString(buf);
    }

    @Override
    public void encode(ByteBuffer buf) {
        super.encode(buf);
        BufferSerializer.putString(text, buf);
    }

    @Override
    public PayloadType getPayloadType() {
        return PayloadType.TEXT;
    }

    @Override
    public String toString() {
        return "ServerRequest[" + text + "]";
    }
}
