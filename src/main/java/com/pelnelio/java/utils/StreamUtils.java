package com.pelnelio.java.utils;

import java.util.Collection;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class StreamUtils {
	/**
	 * Creates a new stream with the object value. Supports streams, collections, and object arrays
	 *
	 * @param value
	 * @return a new stream based on the input value
	 */
	public static Stream<?> createStream(Object value) {
		Stream<?> stream;
		if (value instanceof Stream<?>) {
			// The caller's stream is returned itself, not a copy, so it can still be consumed only
			// once.
			stream = (Stream<?>) value;
		} else if (value instanceof Collection<?>) {
			stream = ((Collection<?>) value).stream();
		} else if (value instanceof Object[]) {
			stream = Stream.of((Object[]) value);
		} else {
			// Anything else, including an int[] (not an Object[]) or null, becomes a one-element
			// stream.
			stream = Stream.of(value);
		}
		return stream;
	}

	/**
	 * Convenience method to convert an iterable to a sequential stream
	 *
	 * @param <T>
	 *            type of stream
	 * @param iter
	 *            iterable of objects
	 * @return a new sequential stream over the iterable
	 */
	public static <T> Stream<T> toStream(Iterable<T> iter) {
		return StreamSupport.stream(iter.spliterator(), false);
	}

	/**
	 * Converts a stream to an iterable, needed for for-each loops; the reverse direction of the method above.
	 *
	 * @param <E>
	 *            Type of object this will return
	 * @param stream
	 *            any stream of objects
	 * @return the iterable version of the input
	 */
	public static <E> Iterable<E> iterableOf(Stream<E> stream) {
		// Each iterator() call pulls from the same stream, so the Iterable works for one loop
		// only. A second loop throws IllegalStateException.
		return stream::iterator;
	}

}
