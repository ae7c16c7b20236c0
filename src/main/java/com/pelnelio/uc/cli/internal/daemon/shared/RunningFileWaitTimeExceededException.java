/*
 * Checked exception with a message and an optional cause, so callers must catch or declare it.
 */
package com.pelnelio.uc.cli.internal.daemon.shared;

public class RunningFileWaitTimeExceededException extends Exception {

	private static final long serialVersionUID = 1L;

	public RunningFileWaitTimeExceededException(String msg, Throwable t) {
		super(msg, t);
	}

	public RunningFileWaitTimeExceededException(String msg) {
		super(msg);
	}
}
