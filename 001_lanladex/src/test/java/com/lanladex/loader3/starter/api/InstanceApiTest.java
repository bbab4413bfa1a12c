/*
 * A listener started in the test plays the running instance, and a second Loader3 hands its
 * arguments over through connectToRunningInstance, whose printed answer is captured from
 * System.out. The old protocol (InstanceSocket) takes port and code from the user settings;
 * compilations 9 to 12 use InstanceSocket2 at the -apiaddress. Each test points user.home and the
 * config file into a temp folder, and system properties and System.out are put back afterwards.
 */
package com.lanladex.loader3.starter.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanladex.api.ApiMessage;
import com.lanladex.api.CommandExecutionException;
import com.lanladex.api.InstanceSocket2;
import com.lanladex.loader2.service.IApplication;
import com.lanladex.loader2.service.IApplicationInfo;
import com.lanladex.loader3.Loader3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 2: a second start hands its arguments to the running instance and prints the answer.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class InstanceApiTest
{
	/**
	 * Answers are printed as whole lines, so the platform line separator ends each expected
	 * string.
	 */
	private static final String NL = System.lineSeparator();

	/**
	 * Copied when the instance is made, before settings changes them.
	 */
	private final Properties saved = (Properties) System.getProperties().clone();
	private final PrintStream stdout = System.out;
	/**
	 * Only the last argument of each call the application handled, to prove refused starts never
	 * reach it.
	 */
	private final List<String> received = new ArrayList<String>();
	private String basepath;

	private final IApplication application = new IApplication()
	{
		public void launch(IApplicationInfo info, String[] args)
		{
		}

		public String handleArguments(String[] args)
		{
			received.add(args[args.length - 1]);
			return "got " + args[args.length - 1];
		}
	};

	@BeforeEach
	void settings(@TempDir Path temp)
	{
		System.setProperty("user.home", temp.toString());
		System.setProperty("lanladex.configFile", temp.resolve("Lanladex.cfg").toString());
		basepath = "-basepath=" + temp;
	}

	@AfterEach
	void restore()
	{
		System.setProperties(saved);
		System.setOut(stdout);
	}

	/**
	 * The basepath comes first so the second start reads the same settings as the listener;
	 * System.out is put back even when connecting throws.
	 */
	private String secondStart(String... args) throws Exception
	{
		String[] all = new String[args.length + 1];
		all[0] = basepath;
		System.arraycopy(args, 0, all, 1, args.length);
		Loader3 loader = new Loader3(all);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try
		{
			loader.connectToRunningInstance();
		}
		finally
		{
			System.setOut(stdout);
		}
		return out.toString();
	}

	/**
	 * Asks the system for an unused loopback port and closes the socket again, so the port number
	 * can be handed on.
	 */
	private static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			return s.getLocalPort();
		}
	}

	@Test
	void oldApiUsesPortAndCodeFromUserSettings() throws Exception
	{
		// The listener takes its config from a Loader3 with the same basepath, so port and code
		// match the second start's.
		InstanceSocket socket = new InstanceSocket(new Loader3(new String[] { basepath }).getConfig());
		try
		{
			socket.setHandler(application);
			assertEquals("got hello" + NL, secondStart("hello"));
			// a second start with another code is refused, the application never sees it
			assertThrows(IOException.class, () -> secondStart("-instancecode=1", "intruder"));
			assertEquals(List.of("hello"), received);
		}
		finally
		{
			socket.shutdown();
		}
	}

	@Test
	void newApiForCompilations9To12() throws Exception
	{
		String address = "127.0.0.1:" + freePort();
		InstanceSocket2 socket = new InstanceSocket2(address);
		try
		{
			// "fail" makes the handler throw; the second start then prints the exception's
			// toString instead of an ApiMessage.
			socket.setHandler(command -> {
				String last = command.getArgs()[command.getArgs().length - 1];
				if (last.equals("fail"))
				{
					throw new CommandExecutionException("cannot " + last);
				}
				return new ApiMessage(new String[] { "got", last });
			});
			assertEquals("ApiMessage[got, hello]" + NL, secondStart("-compilation=9", "-apiaddress=" + address, "hello"));
			assertEquals("com.lanladex.api.CommandExecutionException: cannot fail" + NL,
					secondStart("-compilation=12", "-apiaddress=" + address, "fail"));
		}
		finally
		{
			socket.shutdown();
		}
	}

	@Test
	void withoutRunningInstanceSecondStartFails() throws Exception
	{
		// Loader3.start takes the IOException as "start an instance here"
		assertThrows(IOException.class, () -> secondStart("hello"));
		// Compilation NAS with an address where nothing listens.
		assertThrows(IOException.class, () -> secondStart("-compilation=NAS", "-apiaddress=127.0.0.1:" + freePort(), "hello"));
	}
}
