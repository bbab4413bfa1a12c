/*
 * Checks that a compilation's native libraries are written to disk and found through findLibrary,
 * first for a compilation zip and then for an ExtendedURLClassLoader over a plain folder. The
 * TestEnv is made before anything else and env.restore() runs in finally, whatever the assertions
 * do.
 */
package com.lanladex.loader3.classloader;

import static org.junit.jupiter.api.Assertions.*;

import com.lanladex.loader2.service.ESystem;
import com.lanladex.loader3.TestEnv;
import com.lanladex.loader3.compilation.ILocalCompilation;
import com.lanladex.loader3.compilation.impl.CompilationFactory;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5: native libraries of a compilation are extracted for System.loadLibrary. */
class NativeLibraryTest {

	@TempDir
	Path tmp;

	@Test
	void extractsNativeLibraries() throws Exception {
		TestEnv env = new TestEnv(tmp);
		try {
			// System.mapLibraryName gives the current platform's file name for "demo" (libdemo.so
			// on Linux), so the zip entry has the name findLibrary asks for.
			String lib = System.mapLibraryName("demo");
			byte[] data = { 1, 2, 3 };
			// Build 2 holds the library and one plain resource, so the library is expected in
			// lib.2, the folder named after the build number.
			TestEnv.zip(tmp.resolve("Program4/Lanladex.2").toFile(), Map.of(lib, data, "res.txt", "hi".getBytes()));
			ILocalCompilation compilation = CompilationFactory.getCompilation(
					TestEnv.config(ESystem.LINUX, "-basepath=" + tmp, "-compilation=Linux"));
			assertTrue(compilation.resolve());
			LanladexClassLoader loader = (LanladexClassLoader) compilation.createClassLoader(getClass().getClassLoader());
			String path = loader.findLibrary("demo");
			// Canonical paths are compared because the temp folder's path may pass through
			// symbolic links.
			assertEquals(tmp.resolve("Program4/lib.2/" + lib).toFile().getCanonicalPath(), path);
			assertArrayEquals(data, Files.readAllBytes(Path.of(path)));
			// A null answer lets the JVM fall back to its own library search path.
			assertNull(loader.findLibrary("missing"));
			assertArrayEquals("hi".getBytes(), loader.getResourceAsStream("res.txt").readAllBytes());

			// Eclipse source: the native folder is on the URL class path
			Files.write(Files.createDirectories(tmp.resolve("native")).resolve(lib), data);
			try (ExtendedURLClassLoader eclipse = new ExtendedURLClassLoader(
					new URL[] { tmp.resolve("native").toUri().toURL() }, getClass().getClassLoader(), "Lanladex")) {
				// by default a new folder in the temp folder that only this user may use
				assertEquals(PosixFilePermissions.fromString("rwx------"), Files.getPosixFilePermissions(Path.of(eclipse.getLibraryDirectory())));
				// Moving the library directory before findLibrary makes the copy land where the
				// next lines can check it.
				eclipse.setLibraryDirectory(tmp.resolve("extracted").toString());
				File extracted = tmp.resolve("extracted/" + lib).toFile();
				assertEquals(extracted.getCanonicalPath(), eclipse.findLibrary("demo"));
				assertArrayEquals(data, Files.readAllBytes(extracted.toPath()));
			}
		} finally {
			env.restore();
		}
	}
}
