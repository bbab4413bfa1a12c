package unnamed;

/** An error a request ends with, naming the server's Response when there is one. */
public class ErrorInfo extends RuntimeException {
    public ErrorInfo(String message, Response response) {
        super(response == null ? message : message + ": " + response);
    }
}
