package com.lanladex.loader3.dependencyfinder;

/**
 * A jar on an Eclipse project's class path.
 */
public class Library {

	final String path;

	final boolean exported;

	public Library(String path, boolean exported) {
		this.path = path;
		this.exported = exported;
	}
}
