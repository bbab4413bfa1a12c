package com.lanladex.loader2.service;

/**
 * Thrown by an updater when the compilation needs no update.
 */
public class AlreadyUptoDateException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AlreadyUptoDateException(String message)
	{
		super(message);
	}
}
