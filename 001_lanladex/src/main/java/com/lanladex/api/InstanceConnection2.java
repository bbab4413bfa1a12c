/*
 * Opens one TCP connection to an instance API listener and does a request/answer exchange on it.
 * sendCommand writes the message, then reads a success flag followed by either the answer or an
 * error text. This matches what InstanceSocket2.run writes back.
 */
package com.lanladex.api;

import com.lanladex.loader3.configuration.LoaderConfiguration;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Connects to the instance API address of a running instance (option "apiaddress").
 */
public class InstanceConnection2
{
	private final Socket socket = new Socket();

	public InstanceConnection2(LoaderConfiguration config) throws IOException
	{
		this(config.getOption("apiaddress"));
	}

	public InstanceConnection2(String address) throws IOException
	{
		// Connecting gives up after 2 seconds, and each later read waits at most 30 seconds for
		// the running instance to answer.
		socket.connect(InstanceSocket2.toSocketAddress(address), 2000);
		socket.setSoTimeout(30000);
	}

	/**
	 * Returns the answer; throws CommandExecutionException when the handler failed.
	 */
	public ApiMessage sendCommand(ApiMessage command) throws IOException, CommandExecutionException
	{
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		command.write(out);
		out.flush();
		DataInputStream in = new DataInputStream(socket.getInputStream());
		// True means an ApiMessage follows; false means the handler failed and only its message
		// text follows.
		if (in.readBoolean())
		{
			return ApiMessage.read(in);
		}
		throw new CommandExecutionException(in.readUTF());
	}

	public void close() throws IOException
	{
		socket.close();
	}
}
