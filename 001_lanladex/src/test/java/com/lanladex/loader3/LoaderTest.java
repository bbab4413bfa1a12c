/*
 * JUnit tests that run the loader with user.home and the user settings file moved into a JUnit
 * temporary folder. TestEnv sets these properties in setUp and restores them in tearDown. The
 * tests build real zipped builds and a compiled application class. Then they check what the loader
 * starts, what it reports when nothing can start, how options are read, saved and ranked, and how
 * compilation and source choices follow from options.
 */
package com.lanladex.loader3;

import static org.junit.jupiter.api.Assertions.*;

import com.lanladex.loader2.service.ESystem;
import com.lanladex.loader2.service.IApplication;
import com.lanladex.loader2.service.IUpdater;
import com.lanladex.loader2.service.impl.LegacyApplicationInfo;
import com.lanladex.loader3.compilation.ICompilation;
import com.lanladex.loader3.compilation.IUpdatableCompilation;
import com.lanladex.loader3.compilation.IWritableCompilation;
import com.lanladex.loader3.compilation.impl.CompilationFactory;
import com.lanladex.loader3.compilation.impl.EclipseCompilation;
import com.lanladex.loader3.compilation.impl.FileSystemCompilation;
import com.lanladex.loader3.compilation.impl.JarInternalCompilation;
import com.lanladex.loader3.compilation.impl.SelfCompilation;
import com.lanladex.loader3.configuration.ILoaderConfiguration;
import com.lanladex.loader3.configuration.LoaderConfiguration;
import com.lanladex.updater.IUpdaterListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every test in the class is failed if it runs longer than 60 seconds.
 */
@Timeout(60)
class LoaderTest {

	@TempDir
	Path tmp;

	TestEnv env;

	File home;

	@BeforeEach
	void setUp() {
		// TestEnv only sets the property, so the folder itself is created on the next lines.
		env = new TestEnv(tmp.resolve("home"));
		home = tmp.resolve("home").toFile();
		home.mkdirs();
		// optionPrecedence writes its user options to this file and expects the configuration to
		// read them from here.
		env.set("lanladex.configFile", new File(home, "user.cfg").getPath());
	}

	@AfterEach
	void tearDown() {
		// Puts back every property set through env, including those set inside the tests.
		env.restore();
	}

	/** Job 1: the newest FILE build is started through its own class loader, after the delay. */
	@Test
	void startsNewestFileBuild() throws Exception {
		// All of these arguments, including the loader options, are expected to reach the
		// application's launch unchanged.
		String[] args = { "-basepath=" + tmp.resolve("base"), "-noupdate", "-delay=200", "doc.txt" };
		long started = System.currentTimeMillis();
		Loader3 loader = new Loader3(args);
		// The constructor must take at least the 200 ms asked for by -delay.
		assertTrue(System.currentTimeMillis() - started >= 200);
		// Builds are looked for under base/Program followed by the compilation id guessed from
		// this configuration.
		File program = tmp.resolve("base/Program" + CompilationFactory.guessCompilationId(loader.getConfig())).toFile();
		byte[] cls = compileApp("Lanladex");
		// Versions 3 and 13.tmp are decoys: 12 must win over 3 numerically, although "3" sorts
		// after "12" as text, and the .tmp file must be skipped even though 13 is higher.
		TestEnv.zip(new File(program, "Lanladex.3"), Map.of("x", new byte[1]));
		TestEnv.zip(new File(program, "Lanladex.12"), Map.of("com/lanladex/platform/Lanladex.class", cls));
		TestEnv.zip(new File(program, "Lanladex.13.tmp"), Map.of("x", new byte[1]));
		// Set through env so it is restored afterwards; the empty value is replaced only if the
		// launched class runs.
		env.set("test.launched", "");
		loader.startInstance();
		// The expected value is the version, the comma-joined arguments and the simple name of the
		// class loader that loaded the application.
		assertEquals("12 " + String.join(",", args) + " LanladexClassLoader", System.getProperty("test.launched"));
	}

	/**
	 * Writes an IApplication whose launch records version, arguments and class loader name in
	 * test.launched. It compiles that source with the system Java compiler and returns the bytes
	 * of the class file.
	 */
	private byte[] compileApp(String name) throws Exception {
		Path src = tmp.resolve("src/com/lanladex/platform/" + name + ".java");
		Files.createDirectories(src.getParent());
		Files.writeString(src, "package com.lanladex.platform; import com.lanladex.loader2.service.*;"
				+ "public class " + name + " implements IApplication { public void launch(IApplicationInfo i, String[] a) {"
				+ "System.setProperty(\"test.launched\", i.getVersion() + \" \" + String.join(\",\", a) + \" \""
				+ " + getClass().getClassLoader().getClass().getSimpleName()); }"
				+ "public String handleArguments(String[] a) { return null; } }");
		// The class path is the folder or jar that holds the loader's service interfaces.
		String cp = new File(IApplication.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		Path out = tmp.resolve("classes");
		// The compiler returns 0 on success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", out.toString(), src.toString()));
		return Files.readAllBytes(out.resolve("com/lanladex/platform/" + name + ".class"));
	}

	/** Job 4: no compilation gives a printed report and LanladexError.txt in the home folder. */
	@Test
	void reportsMissingCompilation() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Captures System.err so the printed report can be checked; the finally block restores it
		// even if startInstance throws.
		System.setErr(new PrintStream(captured, true));
		try {
			// An empty base path plus -noupdate leaves no compilation to start and none to fetch.
			new Loader3(new String[] { "-basepath=" + tmp.resolve("empty"), "-noupdate" }).startInstance();
		} finally {
			System.setErr(err);
		}
		String report = Files.readString(new File(home, "LanladexError.txt").toPath());
		// Each fragment must appear both in the file and in the captured output; "noupdate=" shows
		// the empty value of a bare option.
		for (String s : new String[] { "Failed to start Lanladex", "Compilation is neither updatable nor available",
				"Loader version: 3", "Filesystem Compilation", "noupdate=" }) {
			assertTrue(report.contains(s), s);
			assertTrue(captured.toString().contains(s), s);
		}
	}

	/** Job 7: the application reads and saves the loader's options (user file) and sees its paths. */
	@Test
	void applicationInfoReadsAndSavesOptions() throws Exception {
		// Without this property the default user file is used; on LINUX that is
		// .config/Lanladex.cfg in the home folder.
		System.clearProperty("lanladex.configFile");
		LoaderConfiguration config = TestEnv.config(ESystem.LINUX, "-basepath=" + tmp.resolve("b"));
		LegacyApplicationInfo info = new LegacyApplicationInfo(config, null, new SelfCompilation(ICompilation.LINUX64, 5), null);
		info.saveProperty("theme", "dark");
		assertEquals("dark", info.getProperty("theme"));
		assertTrue(Files.readString(new File(home, ".config/Lanladex.cfg").toPath()).contains("theme=dark"));
		// A new configuration built without the option still reads the saved value back from the
		// file.
		assertEquals("dark", TestEnv.config(ESystem.LINUX).getOption("theme"));
		assertEquals(tmp.resolve("b").toFile(), info.getBasePath());
		// The roaming folder is Roaming inside the base path given by -basepath.
		assertEquals(tmp.resolve("b/Roaming").toFile(), info.getRoamingPath());
		assertEquals("Linux64 5", info.toString());
	}

	/** An update the application asks for has finished when checkUpdate returns, and says so. */
	@Test
	void checkUpdateGivesAFinishedUpdater() throws Exception {
		LoaderConfiguration config = TestEnv.config(ESystem.LINUX, "-basepath=" + tmp.resolve("b"));
		List<IUpdaterListener> listeners = new ArrayList<IUpdaterListener>();
		// Stub updater: update marks itself finished and tells each registered listener of success
		// (null) before returning the writable compilation.
		com.lanladex.updater.IUpdater updater = new com.lanladex.updater.IUpdater() {
			boolean finished;

			public IUpdatableCompilation update(ICompilation working, IUpdatableCompilation rcc, IWritableCompilation wcc, ILoaderConfiguration c) {
				finished = true;
				listeners.forEach(listener -> listener.updateFinished(null));
				return wcc;
			}

			public void addUpdateListener(IUpdaterListener listener) {
				listeners.add(listener);
			}

			public Throwable getProblem() {
				return null;
			}

			public boolean isFinished() {
				return finished;
			}

			public boolean isOffline() {
				return false;
			}
		};
		LegacyApplicationInfo info = new LegacyApplicationInfo(config, null, CompilationFactory.getWritableCompilation(config), updater);
		// checkUpdate returns only after the stub's update has run.
		IUpdater update = info.checkUpdate();
		assertTrue(update.isFinished());
		List<Throwable> told = new ArrayList<Throwable>();
		// Setting a listener on an already finished update calls it at once, so exactly one entry
		// arrives.
		update.setFinishedListener(told::add);
		assertEquals(1, told.size());
	}

	/** Admin file (not writable here) aside: command line, then lanladex.* property, then user file. */
	@Test
	void optionPrecedence() throws Exception {
		// a is set only in the file, b in the file and a property, c in all three, so the expected
		// results are file, prop and cmd.
		Files.writeString(new File(home, "user.cfg").toPath(), "a=file\nb=file\nc=file\n");
		env.set("lanladex.b", "prop");
		env.set("lanladex.c", "prop");
		LoaderConfiguration config = TestEnv.config(ESystem.LINUX, "-c=cmd", "-flag", "plain");
		assertEquals("file", config.getOption("a"));
		assertEquals("prop", config.getOption("b"));
		assertEquals("cmd", config.getOption("c"));
		assertEquals("", config.getOption("flag"));
		// An argument without a leading dash is not an option.
		assertNull(config.getOption("plain"));
	}

	@Test
	void compilationIdAndSourceChoice() throws Exception {
		LoaderConfiguration restore = TestEnv.config(ESystem.LINUX, "-app=CloudboxOnlineRestore");
		// On LINUX the lower-case application name forms the folder under home.
		assertEquals(new File(home, "cloudboxonlinerestore/Roaming"), restore.getRoamPath());
		assertEquals("com.lanladex.platform.RestoreApp", restore.getStartClassName());
		assertTrue(ICompilation.NAMES[CompilationFactory.guessCompilationId(restore)].startsWith("CloudboxOnlineRestore-Linux"));
		assertInstanceOf(FileSystemCompilation.class, CompilationFactory.getCompilation(restore));
		assertInstanceOf(JarInternalCompilation.class, CompilationFactory.getUpdaterCompilation(restore));

		// The name pc-test picks the Windows test compilation even on LINUX; -noupdate leaves no
		// updater compilation.
		LoaderConfiguration chosen = TestEnv.config(ESystem.LINUX, "-compilation=pc-test", "-source=Eclipse", "-noupdate");
		assertEquals(ICompilation.WINDOWS_TEST, CompilationFactory.getCompilation(chosen).getCompilationId());
		assertInstanceOf(EclipseCompilation.class, CompilationFactory.getCompilation(chosen));
		assertNull(CompilationFactory.getUpdaterCompilation(chosen));
		// A numeric text is taken as the id itself.
		assertEquals(7, CompilationFactory.getCompilationId("7"));
		// Unknown compilation or application names already fail while the configuration is built.
		assertThrows(IllegalArgumentException.class, () -> TestEnv.config(ESystem.LINUX, "-compilation=nope"));
		assertThrows(IllegalArgumentException.class, () -> TestEnv.config(ESystem.LINUX, "-app=Other"));
	}
}
