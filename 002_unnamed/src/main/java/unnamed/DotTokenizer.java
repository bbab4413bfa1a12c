/*
 * Splits a string on '.' one token at a time. position holds the start of the next token, and -1
 * marks that the last token has been returned. For example, "1.2" gives "1", then "2", and then
 * hasMore is false. Consecutive dots produce empty tokens.
 */
package unnamed;

/**
 * 
 * Simple split delimiter for string.
 */

public final class DotTokenizer {
	private String input;
	private int position;

	public DotTokenizer() {
		super();
	}

	public DotTokenizer(String value) {
		super();
		this.input = value;
		this.position = 0;
	}

	public final boolean hasMore() {
		return position != -1;
	}

	public final String nextToken() {
		if (position == -1) return null;

		int index = input.indexOf('.', this.position);
		if (index == -1) {
			String last = input.substring(position);
			this.position = -1;
			return last;
			
		} else {
			String next = input.substring(position, index);
			this.position = index + 1;
			return next;
		}
	}
}
