package com.pelnelio.java.utils.log;

import com.pelnelio.java.utils.enums.Severity;

/**
 * Static logging facade of the library. Messages go to the logger given to setLogger, or to
 * standard error before one is set.
 */
public final class Log {
	private static volatile ILogger logger = (severity, message, throwable) -> {
		System.err.println(severity + ": " + message);
		if (throwable != null) {
			throwable.printStackTrace();
		}
	};

	private Log() {
	}

	public static void setLogger(ILogger newLogger) {
		logger = newLogger;
	}

	public static void error(String message) {
		error(message, null);
	}

	public static void error(Throwable t) {
		error(t.getMessage(), t);
	}

	public static void error(String message, Throwable t) {
		logger.log(Severity.ERROR, message, t);
	}

	public static void warning(String message) {
		warning(message, null);
	}

	public static void warning(String message, Throwable t) {
		logger.log(Severity.WARNING, message, t);
	}

	public static void info(String message) {
		info(message, null);
	}

	public static void info(String message, Throwable t) {
		logger.log(Severity.INFO, message, t);
	}
}
