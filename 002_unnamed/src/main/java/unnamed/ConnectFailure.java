package unnamed;

/** A connect attempt that cannot succeed; ConnectionManager records it as a ConnectionError. */
public class ConnectFailure extends RuntimeException {
}
