package com.pelnelio.java.utils.log;

import com.pelnelio.java.utils.enums.Severity;

/**
 * Receives the library's log messages.
 */
@FunctionalInterface
public interface ILogger {
	void log(Severity severity, String message, Throwable throwable);
}
