package com.lanladex.loader3.dependencyfinder;

/**
 * A source folder of an Eclipse project; output is null when it uses the project's default output.
 */
public class SourceFolder {

	final String output;

	public SourceFolder(String path, String output) {
		this.output = output;
	}
}
