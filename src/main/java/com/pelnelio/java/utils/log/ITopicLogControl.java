package com.pelnelio.java.utils.log;

import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Supplied by the user of a TopicLog: where its files are and whether it logs.
 */
public interface ITopicLogControl {
	Optional<PrintWriter> consoleWriter();

	boolean isConsoleLoggingEnabled();

	boolean isLoggingEnabled();

	/**
	 * @param backup true for the backup log, false for the primary log
	 */
	Path resolvePath(boolean backup);
}
