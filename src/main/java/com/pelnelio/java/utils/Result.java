package com.pelnelio.java.utils;

import com.pelnelio.java.internal.utils.ResultImpl;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The OK value is held as the left side of Either and the error as the right side. isOK, okValue
 * and error only rename isLeft, left and right.
 */
public interface Result<R, E> extends Either<R, E> {
	/**
	 * Creates a result containing an OK value
	 *
	 * @param <R>
	 *            OK (left) type
	 * @param <E>
	 *            error (right) type
	 * @param result
	 *            An OK value
	 * @return an OK result
	 */
	public static <R, E> Result<R, E> ok(R result) {
		// The default supplier yields null, and unwrap(Consumer) on an OK result never consults
		// it.
		return new ResultImpl<R, E>(result, null, () -> null);
	}

	/**
	 * Creates a Result containing an Error value
	 *
	 * @param <R>
	 *            OK (left) type
	 * @param <E>
	 *            error (right) type
	 * @param error
	 *            An error value
	 * @param defResult
	 *            Default value to be returned when unwrapping the result
	 * @return an Error result
	 */
	public static <R, E> Result<R, E> err(E error, Supplier<R> defResult) {
		return new ResultImpl<R, E>(null, error, defResult);
	}

	/**
	 * Creates a Result containing an Error value
	 *
	 * @param <R>
	 *            OK (left) type
	 * @param <E>
	 *            error (right) type
	 * @param error
	 *            An error value
	 * @return an Error result
	 */
	public static <R, E> Result<R, E> err(E error) {
		// Without a supplier, unwrap(Consumer) on this error returns null.
		return new ResultImpl<R, E>(null, error, () -> null);
	}

	/**
	 * Returns the non-error value as an Optional if the Result is not an error, or calls the handler otherwise
	 *
	 * @param handler
	 *            Lambda with no return type to handle the error
	 * @return Optional version of the non-error value, or Optional.empty if the result is an Error
	 */
	public default Optional<R> mapError(Consumer<E> handler) {
		// Optional.of throws NullPointerException, so an OK result holding null cannot go through
		// this method.
		if (isLeft()) {
			return Optional.of(left());
		} else {
			handler.accept(right());
			return Optional.empty();
		}

	}

	/**
	 * Converts a Result to another when the first is not OK
	 *
	 * @param <E2>     Error (right) type of the new Result
	 * @param transform A function that transforms the error into the error of a new Result of type <R, E2> (only applied if the first Result is not OK)
	 * @return new Result of type <R, E2>
	 */
	@SuppressWarnings("unchecked")
	public default<E2> Result<R,E2> transformError(Function<E,E2> transform) {
		if(!isOK()) {
			// The new error is built without a default supplier, so unwrap(Consumer) on it returns
			// null, whatever default this result had.
			return Result.err(transform.apply(error()));
		}
		// An OK result holds no error value, so reusing it under a different error type changes no
		// stored data.
		return (Result<R, E2>)this;
	}

	/**
	 * Converts a Result to another when the result is OK
	 *
	 * @param <R2>     OK (left) type of the new Result
	 * @param transform A function that transforms the OK value into the OK value of a new Result of type <R2, E> (only applied if the first Result is OK)
	 * @return new Result of type <R2, E>
	 */
	public default <R2> Result<R2, E> mapResult(Function<R, R2> transform) {
		if (isOK()) {
			return Result.ok(transform.apply(okValue()));
		} else {
			// The old default supplier yields the old OK type, so the new error has none.
			return Result.err(error());
		}
	}

	/**
	 * @return default value for this option, in the case of an error
	 */
	public abstract R defaultValue();

	/**
	 * This method returns the Error value if available. It is equivalent to {@link Either#right()}, which can still be used. Check with {@link #isOK()}
	 * first.
	 *
	 * @return Error value, if available
	 */
	public default E error() {
		return right();
	}
	public default R okValue() {
		return left();
	}

	/**
	 * @return {@code true} if Result contains a Ok value
	 */
	public default boolean isOK() {
		return isLeft();
	}


	/**
	 * Resolves the Result, returning the OK value of the Result if it is OK or, the Default value otherwise
	 *
	 * @param issueHandler
	 *            Handler to call when resolving the issue
	 * @return OK result or Default value
	 */
	public default R unwrap(Consumer<E> issueHandler) {
		// The default is fetched only on the error path, and only after issueHandler has run.
		return unwrapInternal(this, () -> defaultValue(), issueHandler);
	}

	/**
	 * Resolves the Result, returning the OK value of the Result if it is OK or, the Default value otherwise
	 *
	 * @param defaultValue
	 *            Default value
	 * @param issueHandler
	 *            Handler to call when resolving the issue
	 * @return OK result or Default value
	 */
	public default R unwrap(R defaultValue, Consumer<E> issueHandler) {
		return unwrapInternal(this, () -> defaultValue, issueHandler);
	}

	private static <R, E> R unwrapInternal(Result<R, E> self, Supplier<R> defaultValue, Consumer<E> issueHandler) {
		if (self.isLeft()) {
			return self.left();
		}
		issueHandler.accept(self.right());
		return defaultValue.get();
	}

	/**
	 * convert is called only on error. If it returns null, the throw raises NullPointerException
	 * instead.
	 */
	public default<X extends Throwable> R unwrapOrThrow(Function<E,X> convert) throws X {
		if(isLeft()) {
			return left();
		}
		throw convert.apply(error());
	}
}
