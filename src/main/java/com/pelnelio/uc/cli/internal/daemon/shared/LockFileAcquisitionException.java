package com.pelnelio.uc.cli.internal.daemon.shared;

import java.io.IOException;

/**
 * Indicates that a lock file acquisition attempt was not successful for some reason.
 */
public class LockFileAcquisitionException extends IOException {

	private static final long serialVersionUID = 1279792396131328166L;

	/**
	 * Extends IOException, so handlers that catch IOException also catch lock acquisition
	 * failures.
	 */
	public LockFileAcquisitionException(String msg) {
		super(msg);
	}

	public LockFileAcquisitionException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
