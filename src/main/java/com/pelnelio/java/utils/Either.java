package com.pelnelio.java.utils;

import com.pelnelio.java.internal.utils.EitherImpl;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Either a value of L (left) or R (right) type.
 */
public interface Either<L, R> {
    /**
     * Get L. Note that returns null if it contains R or based on the generic types can be a null (L or R) type too.
     *
     * @return left element or null
     */
    L left();

    /**
     * Get R. Note that returns null if it contains L or based on the generic types can be a null (L or R) type too.
     *
     * @return right element or null
     */
    R right();

    public static <L, R> Either<L, R> ofLeft(L item) {
        // A null item gives an Either whose isLeft() is false, so it is treated as right.
        return new EitherImpl<L, R>(item, null);
    }

    public static <L, R> Either<L, R> ofRight(R item) {
        return new EitherImpl<L, R>(null, item);
    }

    default <T> T map(Function<L, T> leftFunction, Function<R, T> rightFunction) {
		// Dispatch follows isLeft(), so a null left value goes to rightFunction instead.
		return isLeft() ? leftFunction.apply(left()) : rightFunction.apply(right());
	}

	default <T> void either(Consumer<L> leftConsumer, Consumer<R> rightConsumer) {
		if (isLeft()) {
			leftConsumer.accept(left());
		} else {
			rightConsumer.accept(right());
		}
	}

	/**
	* @return true if contains the L version of the object. Note that this can be wrong if L and R has the 'same' type, null value resolution will define which item was set, so no object instance comparison is done
	*/
	default boolean isLeft() { return left() != null; }

	public static <S> S reduce(Either<? extends S, ? extends S> either) {
		return either.isLeft() ? either.left() : either.right();
	}

	public static boolean equals(Either<? extends Object, ? extends Object> self, Object o) {
		if (self == o) return true;
		if (false == o instanceof Either<?, ?>){
			return false;
		}
		Either<?, ?> other = (Either<?, ?>) o;
		// The side is picked from o, and self's value on that same side is compared against it.
		return other.isLeft() ? other.left().equals(self.left()) : other.right().equals(self.right());
	}

	public static int hashCode(Either<?, ?> self) {
		final int prime = 31;
		int result = 17;
		// Result is 17 + 31*17 + the set side's hash, which is 544 + hash.
		result += prime * result + ( self.isLeft() ? self.left().hashCode() : self.right().hashCode());
		return result;
	}

	public static String toString(Either<?, ?> self) {
		return self.isLeft() ? "Left with " + self.left() : "Right with " + self.right();
	}

}
