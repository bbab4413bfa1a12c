package com.lanladex.loader3.dependencyfinder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An Eclipse project as read from its .classpath file. Paths starting with "/" are relative to the
 * workspace, all others to the project folder.
 */
public class EclipseProject {

	private final String name;

	private final List<EclipseProjectReference> dependantProjects = new ArrayList<EclipseProjectReference>();

	private final List<SourceFolder> sourceFolders = new ArrayList<SourceFolder>();

	private final List<Library> jars = new ArrayList<Library>();

	private final List<String> nativeLibPaths = new ArrayList<String>();

	private String outputPath;

	public EclipseProject(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<EclipseProjectReference> getDependantProjects() {
		return dependantProjects;
	}

	public void addDependantProject(EclipseProjectReference project) {
		dependantProjects.add(project);
	}

	public void addSourceFolder(SourceFolder folder) {
		sourceFolders.add(folder);
	}

	public void addJar(Library library) {
		jars.add(library);
	}

	/**
	 * Containers (JRE and the like) come from the running VM, so they add nothing.
	 */
	public void addEclipseLibrary(String path) {
	}

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	public void addNativeLibPath(String path) {
		nativeLibPaths.add(path);
	}

	/**
	 * Output folders, jars, then the class paths of the required projects, in order and without
	 * repeats; each project is visited once.
	 */
	public LinkedHashSet<String> getRuntimeClasspath(File workspace) {
		LinkedHashSet<String> paths = new LinkedHashSet<String>();
		addClasspath(workspace, paths, new HashSet<EclipseProject>(), false);
		return paths;
	}

	/**
	 * A required project gives its outputs; its jars and required projects only when exported.
	 */
	private void addClasspath(File workspace, LinkedHashSet<String> paths, Set<EclipseProject> visited, boolean exportedOnly) {
		if (!visited.add(this)) {
			return;
		}
		for (SourceFolder folder : sourceFolders) {
			String output = folder.output != null ? folder.output : outputPath;
			if (output != null) {
				paths.add(resolve(workspace, output));
			}
		}
		for (Library jar : jars) {
			if (!exportedOnly || jar.exported) {
				paths.add(resolve(workspace, jar.path));
			}
		}
		for (EclipseProjectReference ref : dependantProjects) {
			if ((!exportedOnly || ref.exported) && ref.project != null) {
				ref.project.addClasspath(workspace, paths, visited, true);
			}
		}
	}

	public LinkedHashSet<String> getAllNativeLibPaths(File workspace) {
		LinkedHashSet<String> paths = new LinkedHashSet<String>();
		addNativeLibPaths(workspace, paths, new HashSet<EclipseProject>());
		return paths;
	}

	private void addNativeLibPaths(File workspace, LinkedHashSet<String> paths, Set<EclipseProject> visited) {
		if (visited.add(this)) {
			for (String path : nativeLibPaths) {
				paths.add(resolve(workspace, path));
			}
			for (EclipseProjectReference ref : dependantProjects) {
				if (ref.project != null) {
					ref.project.addNativeLibPaths(workspace, paths, visited);
				}
			}
		}
	}

	private String resolve(File workspace, String path) {
		File file = path.startsWith("/") ? new File(workspace, path.substring(1)) : new File(new File(workspace, name), path);
		return file.getPath();
	}
}
