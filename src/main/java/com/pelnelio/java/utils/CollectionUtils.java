/*
 * Collection helpers. One compares two collections by their distinct elements, and the other is a
 * map collector that throws on a duplicate key instead of merging.
 */
package com.pelnelio.java.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public final class CollectionUtils {
	@SuppressWarnings("java:S4276")
	public static <T> boolean sameContent(final Collection<T> input1, final Collection<T> input2) {
		if (input1 == input2){
			return true;
		}
		if (input1 == null){
			// A null collection counts as equal to an empty one.
			return input2 == null || input2.isEmpty();
		}
		if (input2 == null){
			return input1.isEmpty();
		}
		Collection<T> inputSet1;
		Collection<T> inputSet2;
		if (input1 instanceof Set) {
			inputSet1 = input1;
		} else {
			// Inputs that are not sets are copied into HashSets, so order and repeats are ignored:
			// [a, a, b] and [b, a] compare equal.
			inputSet1 = new HashSet<>(input1);
		}
		if (input2 instanceof Set) {
			inputSet2 = input2;
		} else {
			inputSet2 = new HashSet<>(input2);
		}

		if (inputSet1.size() != inputSet2.size()){
			return false;
		}
		// When the sizes are equal, one set containing the other means both hold the same
		// elements.
		return inputSet1.containsAll(inputSet2);
	}

	public static <T, K, U, M extends Map<K, U>> Collector<T, ?, M> toMap(
			final Function<? super T, ? extends K> keyMapper,
			final Function<? super T, ? extends U> valueMapper,
			final Supplier<M> mapSupplier
	) {
		return Collectors.toMap(keyMapper, valueMapper, (u, v) -> {
			// The merge function gets the two clashing values, not the key, so the message names
			// those values.
			throw new IllegalStateException(new StringBuilder("Duplicate key ").append(u).append("  ").append(v).toString());
		}, mapSupplier);
	}

}
