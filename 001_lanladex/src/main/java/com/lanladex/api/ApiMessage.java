/*
 * Carries a list of strings over the instance API. The format is an int count followed by one
 * modified-UTF-8 string per element, and read mirrors write, so both ends must agree on this
 * order.
 */
package com.lanladex.api;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * The arguments of a command sent to a running instance, or its answer.
 */
public class ApiMessage
{
	private final String[] args;

	public ApiMessage(String[] args)
	{
		this.args = args;
	}

	public String[] getArgs()
	{
		return args;
	}

	void write(DataOutput out) throws IOException
	{
		out.writeInt(args.length);
		for (String arg : args)
		{
			out.writeUTF(arg);
		}
	}

	static ApiMessage read(DataInput in) throws IOException
	{
		// The count is read first and sizes the array, so a stream that ends early fails in
		// readUTF rather than giving a short message.
		String[] args = new String[in.readInt()];
		for (int i = 0; i < args.length; i++)
		{
			args[i] = in.readUTF();
		}
		return new ApiMessage(args);
	}

	@Override
	public String toString()
	{
		return "ApiMessage" + Arrays.toString(args);
	}
}
