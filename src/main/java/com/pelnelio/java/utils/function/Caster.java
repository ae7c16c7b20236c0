package com.pelnelio.java.utils.function;

/**
 * Casts objects to a type, for use as a method reference in streams.
 */
public final class Caster<T> {
	private final Class<T> type;

	private Caster(Class<T> type) {
		this.type = type;
	}

	public static <T> Caster<T> with(Class<T> type) {
		return new Caster<>(type);
	}

	public T cast(Object o) {
		return type.cast(o);
	}
}
