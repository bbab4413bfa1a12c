package unnamed;

import java.net.URI;

/** A rule that says whether a URI's host matches. */
public interface HostRule {
	boolean matches(URI uri);
}
