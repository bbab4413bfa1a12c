package com.lanladex.api;

/**
 * The running instance failed to execute a command.
 */
public class CommandExecutionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CommandExecutionException(String message)
	{
		super(message);
	}
}
