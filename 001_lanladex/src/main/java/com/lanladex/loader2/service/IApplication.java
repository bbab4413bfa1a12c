package com.lanladex.loader2.service;

/**
 * An application that the loader starts from a compilation.
 */
public interface IApplication
{
	/**
	 * Runs the application; returns when it ends.
	 */
	public void launch(IApplicationInfo info, String[] args) throws Exception;

	/**
	 * Takes the arguments of a second start and returns the answer for it.
	 */
	public String handleArguments(String[] args) throws Exception;
}
