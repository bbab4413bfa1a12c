package com.lanladex.loader3.configuration;

/**
 * A source of loader options, looked up by key.
 */
public interface IConfigurationParameters {

	/**
	 * @return the value of the option, null if not given.
	 */
	public String getOption(String key);

	public void diagnostics(StringBuilder sb);
}
