package unnamed;

/** Receives the replies to one request. */
public interface Dispatcher {
    void handleMessage(ParsedMessage message);

    void handleResponse(Response response);

    void handleError(ErrorInfo error);
}
