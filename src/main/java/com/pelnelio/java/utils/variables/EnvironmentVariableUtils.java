package com.pelnelio.java.utils.variables;

import java.io.File;

/**
 * Access to environment variables.
 */
public final class EnvironmentVariableUtils {
	private EnvironmentVariableUtils() {
	}

	/**
	 * @return the environment variable, or null when it is not set
	 */
	public static String getValue(String name) {
		return System.getenv(name);
	}

	/**
	 * @return the environment variable when it names an existing directory, else null
	 */
	public static String getDirectoryValue(String name) {
		String value = getValue(name);
		return value != null && new File(value).isDirectory() ? value : null;
	}
}
