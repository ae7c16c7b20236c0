package com.pelnelio.java.utils.runtime;

import java.nio.file.Path;

/**
 * Runtime facts supplied through the runtime provider extension point.
 */
public interface IRuntimeProvider {
	boolean getDefaultIsHeadless();

	/**
	 * @return the install path, or null when unknown
	 */
	Path getInstallPath();
}
