package com.lanladex.loader3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanladex.platform.Lanladex;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The update job end to end: Loader3 in its own JVM with the stand-in updater jar on its class
 * path, a compilation built from the stand-in application in a temp base path.
 */
@Timeout(120)
class UpdateJobTest
{
	@TempDir
	Path temp;

	private Path program()
	{
		return temp.resolve("base/Program4");
	}

	private void build(Path zip, String build) throws Exception
	{
		Files.createDirectories(zip.getParent());
		Path classes = Path.of(Lanladex.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip));
				Stream<Path> files = Files.walk(classes.resolve("com/lanladex/platform")))
		{
			for (Iterator<Path> it = files.filter(Files::isRegularFile).iterator(); it.hasNext();)
			{
				Path file = it.next();
				out.putNextEntry(new ZipEntry(classes.relativize(file).toString()));
				out.write(Files.readAllBytes(file));
			}
			out.putNextEntry(new ZipEntry("build.txt"));
			out.write(build.getBytes());
		}
	}

	private String start(String... options) throws Exception
	{
		String loader = Path.of(Loader3.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		List<String> cmd = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-Duser.home=" + temp, "-Dlanladex.configFile=" + temp.resolve("Lanladex.cfg"),
				"-cp", loader + File.pathSeparator + System.getProperty("stubs.updaterpath"), Loader3.class.getName(),
				"-basepath=" + temp.resolve("base"), "-compilation=4", "-updaterdir=" + temp.resolve("updates"), "stop"));
		cmd.addAll(List.of(options));
		File log = temp.resolve("out.log").toFile();
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		if (!process.waitFor(60, TimeUnit.SECONDS))
		{
			process.destroyForcibly();
		}
		return Files.readString(log.toPath());
	}

	@Test
	void newerBuildIsWrittenAndStartedThenKept() throws Exception
	{
		build(program().resolve("Lanladex.1"), "1");
		build(temp.resolve("updates/Lanladex.2.zip"), "2");
		String out = start();
		assertTrue(out.contains("Lanladex started: compilation Linux version 2"), out);
		Path written = program().resolve("Lanladex.2");
		try (ZipFile zip = new ZipFile(written.toFile()))
		{
			assertEquals("2", new String(zip.getInputStream(zip.getEntry("build.txt")).readAllBytes()));
		}
		// nothing newer: the current build starts unchanged
		FileTime stamp = FileTime.fromMillis(1000000000000L);
		Files.setLastModifiedTime(written, stamp);
		out = start();
		assertTrue(out.contains("Lanladex started: compilation Linux version 2"), out);
		assertEquals(stamp, Files.getLastModifiedTime(written));
	}
}
