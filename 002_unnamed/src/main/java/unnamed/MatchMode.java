/*
 * Kinds of host comparison that the no-proxy rules are built with.
 */
package unnamed;

public enum MatchMode {
	BEGINS_WITH, ENDS_WITH, REGEX
}
