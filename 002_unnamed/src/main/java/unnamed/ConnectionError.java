package unnamed;

import java.io.IOException;

/** The link to the server failed; while recorded and not expired, connecting is not retried. */
public class ConnectionError extends ErrorInfo {
    private static final long LIFETIME_MILLIS = 10_000L;

    private final long expiresAt = Clock.currentTimeMillis() + LIFETIME_MILLIS;

    public ConnectionError(Throwable cause) {
        super(String.valueOf(cause), null);
        initCause(cause);
    }

    public ConnectionError(String message, IOException cause) {
        super(message + (cause == null ? "" : ": " + cause), null);
        initCause(cause);
    }

    public final boolean isExpired() {
        return Clock.currentTimeMillis() > expiresAt;
    }
}
