package unnamed;

import java.net.URI;

/**
 * Specifies a named host using a simple matching rule
 *
 */
public final class HostMatcher implements HostRule {

    private MatchMode matchType;

    private String    pattern;

    /**
     * Creates a new empty matcher rule
     */
    public HostMatcher() {
    }

    /**
     * Creates a new host rule using a given matching rule
     *
     * @param type    of the rule to use
     * @param pattern the source pattern to match against
     */
    public HostMatcher(MatchMode type, String pattern) {
        this.matchType = type;
        // A plain pattern is lowercased once here and a regex is marked to ignore case; hosts are
        // lowercased per match, so matching ignores case. A null pattern throws here.
        this.pattern = type == MatchMode.REGEX ? "(?i)" + pattern : pattern.toLowerCase();
    }

    @Override
    public final boolean matches(URI uri) {
        if (uri == null || uri.getAuthority() == null) return false;
        // Uses the authority and strips from the first colon, removing a port; an authority with
        // user info keeps it in the compared string.
        String host = uri.getAuthority();
        int iDot = host.indexOf(':');
        if (iDot >= 0) host = host.substring(0, iDot);
        switch (matchType) {
            case BEGINS_WITH:
                return host.toLowerCase().startsWith(pattern);
            case ENDS_WITH:
                return host.toLowerCase().endsWith(pattern);
            case REGEX:
                // REGEX must match the whole host, not a substring, as String.matches requires.
                return host.toLowerCase().matches(pattern);
        }
        return false;
    }
}
