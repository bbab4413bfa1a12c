/*
 * Writes build 6 of a file-system compilation and checks its zip, plus the cleanup that removes
 * the dated build 3 and its library folder. The cleanup runs when the JVM exits, so main does the
 * update in a child JVM. The parent compares the child's stdout, which gives the old version, the
 * resolved flag, the new version and the content of "c".
 */
package com.lanladex.loader3.compilation.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.lanladex.loader2.service.ESystem;
import com.lanladex.loader3.TestEnv;
import com.lanladex.loader3.classloader.IResourceItem;
import com.lanladex.loader3.classloader.ResourceItem;
import com.lanladex.loader3.compilation.ICompilationResources;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Update: a new build is written and resolved; cleanup (on exit, so in a child JVM) keeps the current build. */
class FileSystemCompilationTest {

	@TempDir
	Path tmp;

	/** Child JVM: writes build 6 from the newest build (5), dropping "b" and adding "c". */
	public static void main(String[] args) throws Exception {
		// The basepath comes from args[0], the parent's temp folder; getWritableCompilation is
		// expected to pick build 5, the newest.
		FileSystemCompilation fsc = (FileSystemCompilation) CompilationFactory.getWritableCompilation(
				TestEnv.config(ESystem.LINUX, "-basepath=" + args[0], "-compilation=Linux"));
		ICompilationResources old = fsc.getCompilationResources();
		List<IResourceItem> updated = List.of(new ResourceItem("c", (short) 2, "C".getBytes()));
		// writeCompilation gets the old resources, the names to leave out, the items to add and
		// the new version number.
		fsc.writeCompilation(old, new HashSet<String>(Set.of("b")), updated, 6);
		// print, not println, so the output carries no line separator and the parent can compare
		// it exactly.
		System.out.print(old.getVersion() + " " + fsc.isResolved() + " " + fsc.getVersion() + " "
				+ new String(fsc.getCompilationResources().getResource("c").getBytes()));
	}

	@Test
	@Timeout(60)
	void writesResolvesAndCleansUp() throws Exception {
		File program = tmp.resolve("Program4").toFile();
		// Eight days back; only build 3, x.so and lib.3 get this time, so build 5 stays fresh.
		long old = System.currentTimeMillis() - 8L * 24 * 3600 * 1000;
		TestEnv.zip(new File(program, "Lanladex.3"), Map.of("a", new byte[1]));
		TestEnv.zip(new File(program, "Lanladex.5"), Map.of("a", "A".getBytes(), "b", "B".getBytes()));
		File oldLib = new File(program, "lib.3");
		oldLib.mkdirs();
		Files.write(new File(oldLib, "x.so").toPath(), new byte[1]);
		for (File f : new File[] { new File(program, "Lanladex.3"), new File(oldLib, "x.so"), oldLib }) {
			f.setLastModified(old);
		}

		// The child uses the same java and class path, with user.home and the config file inside
		// tmp so no real user settings are read or written.
		Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Duser.home=" + tmp,
				"-Dlanladex.configFile=" + tmp.resolve("user.cfg"), getClass().getName(), tmp.toString())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// stdout is read to its end before waitFor, so the child never blocks on a full pipe.
		String out = new String(child.getInputStream().readAllBytes());
		assertEquals(0, child.waitFor());
		assertEquals("5 true 6 C", out);

		try (ZipFile zip = new ZipFile(new File(program, "Lanladex.6"))) {
			List<String> names = new ArrayList<String>();
			Collections.list(zip.entries()).forEach(e -> names.add(e.getName()));
			// "b" is dropped and "c" follows "a", so the order is exactly a, c.
			assertEquals(List.of("a", "c"), names);
			// The entry keeps the version 2 given to its ResourceItem.
			assertEquals(2, ZipUtil.extractVersion(zip.getEntry("c")));
		}
		// The temporary file for the new build must be gone once the write has finished.
		assertFalse(new File(program, "Lanladex.6.tmp").exists());
		assertFalse(new File(program, "Lanladex.3").exists());
		assertFalse(oldLib.exists());
		// The previous build 5 survives the cleanup.
		assertTrue(new File(program, "Lanladex.5").exists());
	}
}
