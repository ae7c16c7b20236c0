package com.pelnelio.java.utils.api;

/**
 * Tells a long operation whether to stop.
 */
@FunctionalInterface
public interface ICanceler {
	ICanceler NEVER_CANCEL = () -> false;

	boolean isCanceled();
}
