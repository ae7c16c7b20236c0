package com.pelnelio.uc.cli.internal.daemon.shared;

import java.util.function.Supplier;

/**
 * Messaging interface for the daemon so that it can be used as general purpose logging.
 */
public interface IInfoTracer {

	/**
	 * Send a log message to the daemon log.
	 *
	 * @param messageSupplier supplier of the message to log.
	 */
	public void daemonLog(Supplier<String> messageSupplier);

}
