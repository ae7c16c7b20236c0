package com.pelnelio.java.internal.utils;

import com.pelnelio.java.utils.Result;

import java.util.function.Supplier;

/**
 * Holds the OK value or the error of a Result, with the default for unwrapping an error.
 */
public class ResultImpl<R, E> extends EitherImpl<R, E> implements Result<R, E> {
	private final Supplier<R> defaultValue;

	public ResultImpl(R result, E error, Supplier<R> defaultValue) {
		super(result, error);
		this.defaultValue = defaultValue;
	}

	@Override
	public R defaultValue() {
		return defaultValue.get();
	}
}
