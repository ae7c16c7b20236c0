/*
 * Stores the left and right values of an Either exactly as given. Equality, hashing and text are
 * left to the static helpers of Either, so these objects follow the rules shared there.
 */
package com.pelnelio.java.internal.utils;

import com.pelnelio.java.utils.Either;

/**
 * Holds the left or the right value of an Either.
 */
public class EitherImpl<L, R> implements Either<L, R> {
	private final L left;
	private final R right;

	public EitherImpl(L left, R right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public L left() {
		return left;
	}

	@Override
	public R right() {
		return right;
	}

	@Override
	public boolean equals(Object o) {
		return Either.equals(this, o);
	}

	@Override
	public int hashCode() {
		return Either.hashCode(this);
	}

	@Override
	public String toString() {
		return Either.toString(this);
	}
}
