/*
 * Builds named thread factories in three calls: withName starts a builder, setDaemon sets the flag
 * and returns the builder for chaining, and create makes a factory whose threads are named name-1,
 * name-2, and so on.
 */
package com.pelnelio.java.utils.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds thread factories whose threads carry a name and a daemon flag.
 */
public final class PelnelioThreadFactory {
	private final String name;
	private boolean daemon;

	private PelnelioThreadFactory(String name) {
		this.name = name;
	}

	public static PelnelioThreadFactory withName(String name) {
		return new PelnelioThreadFactory(name);
	}

	public PelnelioThreadFactory setDaemon(boolean daemon) {
		this.daemon = daemon;
		return this;
	}

	public ThreadFactory create() {
		// The flag is copied here, so a later setDaemon call leaves factories already made
		// unchanged; each factory counts from 1 on its own.
		final boolean isDaemon = daemon;
		final AtomicInteger count = new AtomicInteger();
		return runnable -> {
			Thread t = new Thread(runnable, name + "-" + count.incrementAndGet());
			t.setDaemon(isDaemon);
			return t;
		};
	}
}
