/*
 * Builds the dependency graph of an Eclipse workspace project by reading each project's .classpath
 * XML with a SAX handler. The public getProjectDependencies creates the root project and hands it
 * to the recursive overload. That overload parses the root's .classpath, which fills the project
 * with source folders, jars, container entries, output path, native library paths and references
 * to other projects, then resolves each reference the same way. A map shared across the whole
 * recursion lets a project reached from several places be parsed once and shared. getStartProject
 * picks a start project name from a compilation id by substring matching.
 */
package com.lanladex.loader3.dependencyfinder;

import com.lanladex.loader3.compilation.ICompilation;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProjectDependencyFinder {

	/**
	 * Returns null when the id is at or above ICompilation.COUNT, or when the name contains none
	 * of the substrings checked below.
	 */
	public String getStartProject(byte compilationId) {
		if (compilationId >= ICompilation.COUNT) {
			System.err.println("Don't know which project belongs to compilation id " + compilationId);
			return null;
		}

		// retrieving special compile targets by matching against compile target names
		String compilationName = ICompilation.NAMES[compilationId];
		String startProject = null;

		if (compilationName.contains("PC"))
			startProject = "Lanladex Starter Windows";

		if (compilationName.contains("MAC"))
			startProject = "Lanladex Starter Mac";
		// Checks run in order and a later match overwrites an earlier one, so a name containing
		// "MAC64" first matches "MAC" and then ends on the 64-bit starter; the same holds for
		// "Linux64" after "Linux".
		if (compilationName.contains("MAC64"))
			startProject = "Lanladex Starter 64 Mac";

		if (compilationName.contains("Linux"))
			startProject = "Lanladex Starter Linux";
		if (compilationName.contains("Linux64"))
			startProject = "Lanladex Starter 64 Linux";

		if (compilationName.contains("Server"))
			startProject = "Lanladex Server Supervisor";

		if (compilationName.contains("NAS"))
			startProject = "Lanladex Starter NAS";

		if (compilationName.contains("Updater"))
			startProject = "Lanladex Autoupdate";

		return startProject;
	}

	/**
	 * Returns the root project with its dependencies attached through references. Parser setup and
	 * XML errors are rethrown as IOException carrying only their message.
	 */
	public EclipseProject getProjectDependencies(File basePath,
			String projectName, Pattern projectExcludes) throws IOException {
		HashMap<String, EclipseProject> resolvedProjects = new HashMap<String, EclipseProject>();
		EclipseProject project = new EclipseProject(projectName);
		try {
			getProjectDependencies(basePath, project, resolvedProjects, projectExcludes);
		} catch (ParserConfigurationException e) {
			throw new IOException(e.getMessage());
		} catch (SAXException e) {
			throw new IOException(e.getMessage());
		}
		return project;
	}

	/**
	 * Depth-first: this project's .classpath is fully parsed before any reference is followed.
	 */
	protected void getProjectDependencies(File basePath,
			EclipseProject project,
			HashMap<String, EclipseProject> resolvedProjects, Pattern projectExcludes) throws IOException, ParserConfigurationException, SAXException {
		// The project name doubles as its folder name under basePath.
		File projectPath = new File(basePath, project.getName());
		File classpath = new File(projectPath, ".classpath");

		ClassfileParser parser = new ClassfileParser(classpath, project, projectExcludes);
		parser.parse();
		
		//now we can traverse into dependant project's .classpath 
		for (EclipseProjectReference ref : project.getDependantProjects()) {
			if (resolvedProjects.containsKey(ref.getName())) {
				//used by a project already analysed. reuse it.
				ref.setProject(resolvedProjects.get(ref.getName()));
			} else {
				// The new project is registered before recursing into it, so a later reference to
				// the same name, even one met inside that recursion, reuses this instance instead
				// of parsing again.
				EclipseProject depProject = new EclipseProject(ref.getName());
				ref.setProject(depProject);
				resolvedProjects.put(ref.getName(), depProject);

				//now be recursive
				getProjectDependencies(basePath, depProject, resolvedProjects, projectExcludes);
			}
		}
	}

	
	/**
	 * Handler bound to one project: every matching element adds directly to the EclipseProject
	 * given at construction.
	 */
	class ClassfileParser extends DefaultHandler {
		private final File classpath;	//this project's .classpath file
		private final EclipseProject project;	//this project itself
		/**
		 * Referenced projects whose whole name matches this pattern are left out; null keeps every
		 * project.
		 */
		private final Pattern projectExcludes;
		public ClassfileParser(File classpath, EclipseProject project, Pattern projectExcludes) {
			assert classpath.exists() : classpath+" does not exist";
			this.classpath = classpath;
			this.project = project;
			this.projectExcludes = projectExcludes;
		}
		public void parse() throws SAXException, IOException,
				ParserConfigurationException {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// .classpath files need no DTD; refusing one keeps external entities out
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			SAXParser saxParser = factory.newSAXParser();

			saxParser.parse(this.classpath, this);
		}
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {
			String kind = null;
			String path = null;
			String output = null;
			boolean exported = false;
			if ("classpathentry".equals(qName)) {
				for (int i = 0; i < attributes.getLength(); i++) {
					String attrName = attributes.getQName(i);
					if ("path".equals(attrName))
						path = attributes.getValue(i);
					if ("kind".equals(attrName))
						kind = attributes.getValue(i);
					if ("output".equals(attrName))
						output = attributes.getValue(i);
					if ("exported".equals(attrName))
						exported = "true".equals(attributes.getValue(i));
				}
				// A src path starting with "/" names another workspace project, so "/Core" becomes
				// a reference to "Core"; any other src path is a source folder of this project,
				// paired with its own output folder if one is given.
				if ("src".equals(kind)) {
					if (path.startsWith("/")) {
						EclipseProjectReference depProject = new EclipseProjectReference(
								path.substring(1));
						depProject.setExported(exported);
						// matches() needs the entire name to match, so with "Sys.+" a project
						// named exactly "Sys" is still kept.
						if (projectExcludes == null || !projectExcludes.matcher(depProject.getName()).matches()) {
							project.addDependantProject(depProject);
						}
					} else {
						SourceFolder sf = new SourceFolder(path, output);
						project.addSourceFolder(sf);
					}
				}
				if ("lib".equals(kind)) {
					Library lib = new Library(path, exported);
					project.addJar(lib);
				}
				if ("con".equals(kind)) {
					project.addEclipseLibrary(path);
				}
				if ("output".equals(kind)) {
					project.setOutputPath(path);
				}
			}
			// Attribute elements are handled without knowing their parent entry, so a native
			// library path attribute is added to the project whichever classpath entry encloses
			// it.
			String name = null;
			String value = null;
			if ("attribute".equals(qName)) {
				for (int i = 0; i < attributes.getLength(); i++) {
					String attrName = attributes.getQName(i);
					if ("name".equals(attrName))
						name = attributes.getValue(i);
					if ("value".equals(attrName))
						value = attributes.getValue(i);
				}
				if ("org.eclipse.jdt.launching.CLASSPATH_ATTR_LIBRARY_PATH_ENTRY"
						.equals(name)) {
					project.addNativeLibPath(value);
				}
			}
		}
	}

	/**
	 * Resolves one sample project, excluding matching projects, and prints its runtime classpath
	 * followed by its native library paths.
	 */
	public static void main(String[] args) throws Exception {
		ProjectDependencyFinder pdf = new ProjectDependencyFinder();
		File basePath = new File("/Users/developer/workspace");
		EclipseProject proj = pdf.getProjectDependencies(basePath, "Lanladex Starter Mac", Pattern.compile("Lanladex System Support.+"));
		LinkedHashSet<String> paths = proj.getRuntimeClasspath(basePath);
		for (String p : paths) {
			System.out.println(p);
		}
		paths = proj.getAllNativeLibPaths(basePath);
		for (String p : paths) {
			System.out.println(p);
		}
	}
}
