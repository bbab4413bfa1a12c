package com.lanladex.api;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

/**
 * Listens on the instance API address ("host:port", default 127.0.0.1:47011) and hands each
 * received command to the handler; the answer, or the handler's failure, is written back.
 */
public class InstanceSocket2 implements Runnable
{
	public static final String DEFAULT_ADDRESS = "127.0.0.1:47011";

	private ServerSocket server;
	private final CountDownLatch ready = new CountDownLatch(1);
	private volatile ICommandHandler handler;

	public InstanceSocket2(String address)
	{
		try
		{
			server = new ServerSocket();
			server.bind(toSocketAddress(address));
			Thread thread = new Thread(this, "InstanceSocket");
			thread.setDaemon(true);
			thread.start();
		}
		catch (IOException e)
		{
			System.err.println("Instance socket not started on " + address + ": " + e);
		}
	}

	static InetSocketAddress toSocketAddress(String address)
	{
		if (address == null)
		{
			address = DEFAULT_ADDRESS;
		}
		int colon = address.lastIndexOf(':');
		return new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
	}

	/**
	 * -1 when the address could not be bound.
	 */
	public int getPort()
	{
		return server.getLocalPort();
	}

	public void setHandler(ICommandHandler handler)
	{
		this.handler = handler;
		ready.countDown();
	}

	public void shutdown()
	{
		try
		{
			server.close();
		}
		catch (IOException e)
		{
		}
	}

	public void run()
	{
		while (!server.isClosed())
		{
			try (Socket s = server.accept())
			{
				s.setSoTimeout(10000);
				ApiMessage command = ApiMessage.read(new DataInputStream(s.getInputStream()));
				// commands arriving before the application is up wait for it
				ready.await();
				ApiMessage answer = null;
				String error = null;
				try
				{
					answer = handler.handleCommand(command);
				}
				catch (Exception e)
				{
					error = e instanceof CommandExecutionException ? e.getMessage() : e.toString();
				}
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				out.writeBoolean(error == null);
				if (error == null)
				{
					answer.write(out);
				}
				else
				{
					out.writeUTF(String.valueOf(error));
				}
				out.flush();
			}
			catch (Exception e)
			{
				// a broken connection or a closed server socket; the loop condition decides
			}
		}
	}
}
