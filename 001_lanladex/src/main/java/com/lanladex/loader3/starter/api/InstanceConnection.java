/*
 * Client side of the instance-code protocol. It reads the port and code saved by a running
 * InstanceSocket from the configuration and connects on loopback. It then sends a second start's
 * arguments with the code placed in front, and returns the single answer string.
 */
package com.lanladex.loader3.starter.api;

import com.lanladex.api.ApiMessage;
import com.lanladex.api.CommandExecutionException;
import com.lanladex.api.InstanceConnection2;
import com.lanladex.loader3.configuration.LoaderConfiguration;

import java.io.IOException;

/**
 * Old/PC instance API: connects to the instance port stored in the settings and sends the
 * arguments with the stored instance code.
 */
public class InstanceConnection
{
	private final long code;
	private final InstanceConnection2 connection;

	public InstanceConnection(LoaderConfiguration config) throws IOException
	{
		int port = config.getInstancePort();
		if (port == 0)
		{
			// Port 0 means no running instance has stored its port, so there is nothing to connect
			// to.
			throw new IOException("No instance port stored");
		}
		this.code = config.getInstanceCode();
		this.connection = new InstanceConnection2(InstanceSocket.ADDRESS + port);
	}

	public String sendCommand(String[] args) throws IOException
	{
		String[] command = new String[args.length + 1];
		// The handler in InstanceSocket rejects the command unless the first element equals its
		// code; the real arguments start at index 1.
		command[0] = String.valueOf(code);
		System.arraycopy(args, 0, command, 1, args.length);
		try
		{
			// The answer message holds exactly one string, the application's reply.
			return connection.sendCommand(new ApiMessage(command)).getArgs()[0];
		}
		catch (CommandExecutionException e)
		{
			// A refusal, such as a wrong code, is reported to callers as an IOException.
			throw new IOException("Refused by the running instance: " + e.getMessage());
		}
	}

	public void close() throws IOException
	{
		connection.close();
	}
}
