package com.lanladex.loader3.starter.api;

import com.lanladex.api.ApiMessage;
import com.lanladex.api.CommandExecutionException;
import com.lanladex.api.InstanceSocket2;
import com.lanladex.loader2.service.IApplication;
import com.lanladex.loader3.configuration.LoaderConfiguration;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Old/PC instance API: listens on loopback on the stored instance port (or a free one), stores
 * port and a fresh instance code in the user settings, and hands the arguments of a second start
 * that knows the code to the application.
 */
public class InstanceSocket
{
	static final String ADDRESS = "127.0.0.1:";

	private final long code = new SecureRandom().nextLong();
	private final InstanceSocket2 socket;

	public InstanceSocket(LoaderConfiguration config)
	{
		InstanceSocket2 s = new InstanceSocket2(ADDRESS + config.getInstancePort());
		if (s.getPort() == -1)
		{
			// the stored port is taken: use a free one
			s = new InstanceSocket2(ADDRESS + 0);
		}
		this.socket = s;
		try
		{
			config.setInstancePort(s.getPort());
			config.setInstanceCode(code);
		}
		catch (IOException e)
		{
			System.err.println("Could not store the instance port: " + e);
		}
	}

	public void setHandler(final IApplication application)
	{
		socket.setHandler(command -> {
			String[] args = command.getArgs();
			if (args.length == 0 || !String.valueOf(code).equals(args[0]))
			{
				throw new CommandExecutionException("Wrong instance code");
			}
			String answer;
			try
			{
				answer = application.handleArguments(Arrays.copyOfRange(args, 1, args.length));
			}
			catch (Exception e)
			{
				answer = e.toString();
			}
			return new ApiMessage(new String[] { String.valueOf(answer) });
		});
	}

	public void shutdown()
	{
		socket.shutdown();
	}
}
