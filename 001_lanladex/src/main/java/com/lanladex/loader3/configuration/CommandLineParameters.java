package com.lanladex.loader3.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loader options from the command line, written as "-name=value"; "-name" alone gives the empty
 * value (e.g. "-noupdate"). Other arguments are left for the application.
 */
public class CommandLineParameters implements IConfigurationParameters {

	private final Map<String, String> options = new LinkedHashMap<String, String>();

	public void parseArguments(String[] args) {
		for (String arg : args) {
			if (arg.length() > 1 && arg.charAt(0) == '-') {
				int eq = arg.indexOf('=');
				if (eq < 0) {
					options.put(arg.substring(1), "");
				} else {
					options.put(arg.substring(1, eq), arg.substring(eq + 1));
				}
			}
		}
	}

	public String getOption(String key) {
		return options.get(key);
	}

	public void diagnostics(StringBuilder sb) {
		sb.append("Command line options:");
		for (Map.Entry<String, String> e : options.entrySet()) {
			sb.append(" ").append(e.getKey()).append("=").append(e.getValue());
		}
		sb.append("\n");
	}
}
