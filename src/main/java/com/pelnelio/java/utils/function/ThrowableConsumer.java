package com.pelnelio.java.utils.function;

/**
 * A consumer that may throw.
 */
@FunctionalInterface
public interface ThrowableConsumer<T, E extends Throwable> {
	void accept(T t) throws E;
}
