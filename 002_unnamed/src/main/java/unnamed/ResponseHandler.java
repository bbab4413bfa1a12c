/*
 * Records the server's successful reply to the connect request.
 */
package unnamed;

import java.io.IOException;

/** Takes the server's reply to the ConnectRequest. */
public final class ResponseHandler {
    /**
     * Stays null until a reply with code 0 arrives.
     */
    private volatile Response accepted;

    private ResponseHandler() {
    }

    public static ResponseHandler create() {
        return new ResponseHandler();
    }

    void handle(Response response) throws IOException {
        // A refused reply throws and leaves accepted null, so isDone stays false.
        if (response.hasError()) throw new IOException("Connect request refused: " + response);
        accepted = response;
    }

    boolean isDone() {
        return accepted != null;
    }
}
