package unnamed;

import java.nio.ByteBuffer;

/** A status reply of the server: a code (0 is success) and a message. */
public final class Response {
    private final byte code;
    private final String message;

    private Response(byte code, String message) {
        this.code = code;
        this.message = message;
    }

    public static Response read(ByteBuffer buf) {
        return new Response(buf.get(), BufferSerializer.getString(buf));
    }

    public boolean hasError() {
        return code != 0;
    }

    @Override
    public String toString() {
        return "Response[code=" + code + ", " + message + "]";
    }
}
