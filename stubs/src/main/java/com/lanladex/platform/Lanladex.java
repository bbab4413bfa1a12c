// Stand-in for the Lanladex application, the host program that the loader starts from a
// compilation. It prints what the loader tells it, echoes forwarded commands and runs until an
// argument "stop" arrives (at start or from a second start).
package com.lanladex.platform;

import com.lanladex.api.ApiMessage;
import com.lanladex.api.CommandExecutionException;
import com.lanladex.api.ICommandHandler;
import com.lanladex.loader2.service.IApplication;
import com.lanladex.loader2.service.IApplicationInfo;
import com.lanladex.loader2.service.IUpdater;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public class Lanladex implements IApplication, ICommandHandler
{
	private final CountDownLatch stop = new CountDownLatch(1);

	public void launch(IApplicationInfo info, String[] args) throws Exception
	{
		String name = getClass().getSimpleName();
		IUpdater updater = info.getInitialUpdater();
		System.out.println(name + " started: compilation " + info.getCompilationName() + " version " + info.getVersion());
		System.out.println("  base path " + info.getBasePath() + ", roaming path " + info.getRoamingPath());
		System.out.println("  property updaterdir=" + info.getProperty("updaterdir") + ", initial updater "
				+ (updater == null ? "none" : "version " + updater.getVersion()));
		System.out.println("  arguments " + Arrays.toString(args));
		handleArguments(args);
		stop.await();
		System.out.println(name + " stopped");
	}

	public String handleArguments(String[] args)
	{
		if (Arrays.asList(args).contains("stop"))
		{
			stop.countDown();
		}
		return getClass().getSimpleName() + " received " + Arrays.toString(args);
	}

	public ApiMessage handleCommand(ApiMessage command) throws CommandExecutionException
	{
		if (command.getArgs().length == 0)
		{
			throw new CommandExecutionException("empty command");
		}
		return new ApiMessage(new String[] { handleArguments(command.getArgs()) });
	}
}
