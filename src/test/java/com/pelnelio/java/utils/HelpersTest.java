/*
 * Checks ArrayUtils, CollectionUtils, StreamUtils and ExceptionUtils by their observable results.
 * These cover array copies and identity when nothing changes, content comparison, maps with
 * duplicate keys, streams built from collections and arrays, and clipped or filtered stack traces.
 */
package com.pelnelio.java.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class HelpersTest {
	@Test
	void arrayUtils() {
		// contains matches null elements and treats a null array as holding nothing, and
		// copyAndAppend also accepts a null array.
		assertTrue(ArrayUtils.contains(new String[] { "a", null }, null));
		assertFalse(ArrayUtils.contains(null, "a"));
		String[] one = ArrayUtils.copyAndAppend(null, "x");
		assertArrayEquals(new String[] { "x" }, one);
		assertArrayEquals(new String[] { "x", "y", "z" }, ArrayUtils.copyAndAppend(one, new String[] { "y", "z" }));
		String[] abc = { "a", "b", "c" };
		assertArrayEquals(new String[] { "a", "c" }, ArrayUtils.copyAndRemove(abc, "b"));
		// When the element is absent, the same array comes back, not a copy.
		assertSame(abc, ArrayUtils.copyAndRemove(abc, "d"));
		assertArrayEquals(new String[] { "a" }, ArrayUtils.toArray(String.class, List.of("a")));
		assertTrue(ArrayUtils.isEmpty(new String[0]));
	}

	@Test
	void collectionAndStreamUtils() {
		// Order and repeats are ignored, and null counts as empty.
		assertTrue(CollectionUtils.sameContent(List.of("a", "a", "b"), List.of("b", "a")));
		assertTrue(CollectionUtils.sameContent(null, Set.of()));
		assertFalse(CollectionUtils.sameContent(List.of("a"), List.of("b")));
		Map<Integer, String> byLength = Stream.of("a", "bb")
				.collect(CollectionUtils.toMap(String::length, s -> s, LinkedHashMap::new));
		assertEquals(Map.of(1, "a", 2, "bb"), byLength);
		// Both strings have length 1, so the keys collide and the collector throws instead of
		// overwriting.
		assertThrows(IllegalStateException.class,
				() -> Stream.of("a", "b").collect(CollectionUtils.toMap(String::length, s -> s, LinkedHashMap::new)));

		assertEquals(2, StreamUtils.createStream(List.of(1, 2)).count());
		assertEquals(3, StreamUtils.createStream(new Object[] { 1, 2, 3 }).count());
		// A primitive int array is not an Object array, so it becomes a single element.
		assertEquals(1, StreamUtils.createStream(new int[] { 1, 2 }).count());
		assertEquals(List.of("a"), StreamUtils.toStream(List.of("a")).collect(Collectors.toList()));
		Iterable<String> once = StreamUtils.iterableOf(Stream.of("x"));
		once.forEach(s -> assertEquals("x", s));
		// The iterable wraps one stream, so asking for a second iterator throws.
		assertThrows(IllegalStateException.class, () -> once.iterator());
	}

	@Test
	void minimalStacksAreClippedAtTenFrames() {
		// Twenty nested calls exceed the limit; the trace is cut to ten frames, the last one a
		// marker.
		Exception deep = deep(20);
		assertEquals(10, deep.getStackTrace().length);
		assertEquals("... extra clipped...", deep.getStackTrace()[9].getClassName());
		assertEquals("message", ExceptionUtils.newMinimalStackException("message").getMessage());
	}

	@Test
	void exceptionTextDropsTheFillInStackTraceRun() {
		Exception cause = new IllegalStateException("cause");
		Exception e = new RuntimeException("top", cause);
		// The trace starts with a fillInStackTrace frame followed by another. Neither may appear
		// in the text, while the cause is still printed.
		e.setStackTrace(new StackTraceElement[] { new StackTraceElement("Top", "fillInStackTrace", "Top.java", 1),
				new StackTraceElement("Top", "hidden", "Top.java", 2) });
		String text = ExceptionUtils.exceptionToString(e);
		assertTrue(text.startsWith("java.lang.RuntimeException: top"), text);
		assertFalse(text.contains("hidden") || text.contains("fillInStackTrace"), text);
		assertTrue(text.contains("Caused by: java.lang.IllegalStateException: cause"), text);
		assertEquals("", ExceptionUtils.exceptionToString(null));
	}

	@Test
	void whereAmIReportsTheCallerFrames() {
		assertTrue(ExceptionUtils.whereAmINow().contains("HelpersTest.whereAmIReportsTheCallerFrames"));
		assertTrue(calledFrom().contains("HelpersTest.whereAmIReportsTheCallerFrames"));
	}

	/**
	 * Adds a frame, so whereAmICalledFrom, asked from here, names the test method that called this
	 * helper.
	 */
	private static String calledFrom() {
		return ExceptionUtils.whereAmICalledFrom();
	}

	private static Exception deep(int depth) {
		return depth == 0 ? ExceptionUtils.newMinimalStackException() : deep(depth - 1);
	}
}
