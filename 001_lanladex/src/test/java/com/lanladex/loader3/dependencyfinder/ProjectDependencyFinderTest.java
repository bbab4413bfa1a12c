/*
 * Builds a small Eclipse workspace of .classpath files and checks the runtime class path and the
 * native folders worked out for project Start. Start contributes every entry of its own. A
 * required project adds its output folder and only its exported entries. A project matching the
 * given pattern is skipped.
 */
package com.lanladex.loader3.dependencyfinder;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 6: the class path of an Eclipse start project and the projects it requires. */
class ProjectDependencyFinderTest {

	@TempDir
	Path ws;

	/**
	 * Every project gets output folder "bin", written after the given entries.
	 */
	private void project(String name, String entries) throws Exception {
		Files.createDirectories(ws.resolve(name));
		Files.writeString(ws.resolve(name + "/.classpath"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><classpath>"
				+ entries + "<classpathentry kind=\"output\" path=\"bin\"/></classpath>");
	}

	/**
	 * Paths built with File, as the finder returns them, so separators match on any platform.
	 */
	private String p(String path) {
		return new File(ws.toFile(), path).getPath();
	}

	@Test
	void classpathFollowsExportedEntries() throws Exception {
		// "gen" has its own output folder gen-bin; the JRE container adds nothing; "/Shared/s.jar"
		// starts with a slash, so it is taken from the workspace root.
		project("Start", "<classpathentry kind=\"src\" path=\"src\"/><classpathentry kind=\"src\" path=\"gen\" output=\"gen-bin\"/>"
				+ "<classpathentry kind=\"lib\" path=\"lib/a.jar\"/><classpathentry exported=\"true\" kind=\"lib\" path=\"/Shared/s.jar\"/>"
				+ "<classpathentry kind=\"con\" path=\"org.eclipse.jdt.launching.JRE_CONTAINER\"/>"
				+ "<classpathentry kind=\"src\" path=\"/B\"/><classpathentry kind=\"src\" path=\"/Lanladex System Support Linux\"/>");
		// B's source entry carries the native library path attribute "native"; b2.jar and project
		// D are not exported.
		project("B", "<classpathentry kind=\"src\" path=\"src\"><attributes><attribute name="
				+ "\"org.eclipse.jdt.launching.CLASSPATH_ATTR_LIBRARY_PATH_ENTRY\" value=\"native\"/></attributes></classpathentry>"
				+ "<classpathentry exported=\"true\" kind=\"lib\" path=\"b1.jar\"/><classpathentry kind=\"lib\" path=\"b2.jar\"/>"
				+ "<classpathentry exported=\"true\" kind=\"src\" path=\"/C\"/><classpathentry kind=\"src\" path=\"/D\"/>");
		// C requires B again, a cycle; B still appears only once in the expected path.
		project("C", "<classpathentry kind=\"src\" path=\"src\"/><classpathentry kind=\"src\" path=\"/B\"/>");
		project("D", "<classpathentry kind=\"src\" path=\"src\"/><classpathentry exported=\"true\" kind=\"lib\" path=\"d.jar\"/>");

		EclipseProject start = new ProjectDependencyFinder().getProjectDependencies(ws.toFile(), "Start",
				Pattern.compile("Lanladex System Support.+"));
		// Expected order: Start's outputs and libraries, then B/bin, B's exported b1.jar and C/bin
		// of the exported project C; b2.jar, D and d.jar are left out as not exported.
		assertEquals(List.of(p("Start/bin"), p("Start/gen-bin"), p("Start/lib/a.jar"), p("Shared/s.jar"), p("B/bin"),
				p("B/b1.jar"), p("C/bin")), new ArrayList<String>(start.getRuntimeClasspath(ws.toFile())));
		// Only B declares a native folder, resolved against B's own folder.
		assertEquals(List.of(p("B/native")), new ArrayList<String>(start.getAllNativeLibPaths(ws.toFile())));
	}
}
