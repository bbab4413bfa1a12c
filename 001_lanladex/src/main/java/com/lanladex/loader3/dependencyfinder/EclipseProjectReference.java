package com.lanladex.loader3.dependencyfinder;

/**
 * A project required by another project, by name; the project itself is set once it is parsed.
 */
public class EclipseProjectReference {

	private final String name;

	boolean exported;

	EclipseProject project;

	public EclipseProjectReference(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setExported(boolean exported) {
		this.exported = exported;
	}

	public void setProject(EclipseProject project) {
		this.project = project;
	}
}
