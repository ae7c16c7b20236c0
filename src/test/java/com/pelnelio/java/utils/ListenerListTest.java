/*
 * Exercises ListenerList: firing in insertion and reverse order with duplicates dropped, and
 * logging and skipping a listener that throws. It also covers queueing events while suppressed,
 * iterator removal, array copies, equality, clearing and Java serialization. Log.setLogger
 * redirects log output into a list, so the logged error can be checked word for word.
 */
package com.pelnelio.java.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnelio.java.utils.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class ListenerListTest {
	@Test
	void firesInOrderWithoutDuplicatesAndSurvivesAThrowingListener() {
		ListenerList<String> list = new ListenerList<>();
		list.add("a");
		list.add("b");
		// Adding "a" again is expected to be ignored, so the list stays a, b.
		list.add("a");
		List<String> fired = new ArrayList<>();
		list.fire(fired::add);
		list.fireReverse(fired::add);
		// The forward fire gives a, b and the reverse fire gives b, a, which together make the
		// four entries.
		assertEquals(List.of("a", "b", "b", "a"), fired);

		List<String> logged = new ArrayList<>();
		// Each entry joins severity, message and the throwable's message, so the expected text
		// ends in "boom".
		Log.setLogger((severity, message, t) -> logged.add(severity + " " + message + " " + (t == null ? "" : t.getMessage())));
		fired.clear();
		// The exception from "a" must not keep "b" from being fired; it is logged at ERROR
		// instead.
		list.fire(name -> {
			if (name.equals("a")) {
				throw new IllegalStateException("boom");
			}
			fired.add(name);
		});
		assertEquals(List.of("b"), fired);
		assertEquals(List.of("ERROR exception caught in listener boom"), logged);

		list.remove("a");
		assertArrayEquals(new Object[] { "b" }, list.toArray());
	}

	@Test
	void suppressedEventsAreQueuedAndFiredOnRelease() {
		ListenerList<String> list = new ListenerList<>();
		list.add("a");
		List<String> fired = new ArrayList<>();
		// setSuppressed returns the previous state: false on the first call, true when the
		// suppression is released.
		assertFalse(list.setSuppressed(true));
		list.fireOrQueue(name -> fired.add("1" + name));
		list.fireOrQueue(name -> fired.add("2" + name));
		assertTrue(fired.isEmpty());
		assertTrue(list.setSuppressed(false));
		// Releasing the suppression fires the queued events in the order they were queued.
		assertEquals(List.of("1a", "2a"), fired);
		// With suppression off, fireOrQueue fires at once.
		list.fireOrQueue(name -> fired.add("3" + name));
		assertEquals(List.of("1a", "2a", "3a"), fired);
	}

	@Test
	void iteratorRemoveArraysClearingAndEquality() {
		ListenerList<String> list = new ListenerList<>();
		list.add("a");
		list.add("b");
		ListenerList<String> same = new ListenerList<>();
		same.add("a");
		same.add("b");
		assertEquals(same, list);
		assertEquals(same.hashCode(), list.hashCode());

		String[] bigger = list.toArray(new String[] { "x", "x", "x", "x" });
		// As with Collection.toArray, a larger array is filled from the start, the slot after the
		// last element becomes null, and later slots keep their old value.
		assertArrayEquals(new String[] { "a", "b", null, "x" }, bigger);

		Iterator<String> it = list.iterator();
		assertEquals("a", it.next());
		// Removing through the iterator changes the list itself.
		it.remove();
		assertArrayEquals(new String[] { "b" }, list.toArray(new String[0]));

		// getAndClear returns the listeners held before the list was cleared.
		assertArrayEquals(new Object[] { "b" }, list.getAndClear());
		assertTrue(list.isEmpty());
		// firstOf on an empty array is expected to give null.
		assertNull(ArrayUtils.firstOf(list.toArray()));
	}

	@Test
	@SuppressWarnings("unchecked")
	void aDeserializedListFiresItsListeners() throws Exception {
		ListenerList<String> list = new ListenerList<>();
		list.add("a");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(list);
			// A second, empty list is written so that an empty list is also checked after
			// deserialization.
			out.writeObject(new ListenerList<String>());
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			List<String> fired = new ArrayList<>();
			((ListenerList<String>) in.readObject()).fire(fired::add);
			assertEquals(List.of("a"), fired);
			assertTrue(((ListenerList<String>) in.readObject()).isEmpty());
		}
	}
}
