package unnamed;

import java.io.IOException;

/** Proxy settings could not be read or used. */
public class ProxyException extends IOException {
	public ProxyException() {
	}

	public ProxyException(Throwable cause) {
		super(cause);
	}
}
