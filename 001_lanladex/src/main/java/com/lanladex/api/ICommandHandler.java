package com.lanladex.api;

/**
 * Answers the commands that a second start sends to the running instance.
 */
public interface ICommandHandler
{
	public ApiMessage handleCommand(ApiMessage command) throws CommandExecutionException;
}
