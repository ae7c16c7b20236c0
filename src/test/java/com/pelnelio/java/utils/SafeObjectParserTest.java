/*
 * Checks that SafeObjectParser loads serialized objects whose classes fall under the allowed type,
 * resolving them through the class loader the caller sets. Other classes are refused with
 * SecurityException.
 */
package com.pelnelio.java.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class SafeObjectParserTest {
	@Test
	void allowedClassesAndTheirSubtypesLoad() throws Exception {
		// Besides ArrayList, which is allowed as a subtype of AbstractList, the list holds a
		// string, boxed numbers, a boolean and an int array, and all of these are expected to
		// load.
		ArrayList<Object> data = new ArrayList<>(List.of("s", 1, 2.5, true));
		data.add(new int[] { 7 });
		List<String> asked = new ArrayList<>();
		// Records each class name it is asked for, to show that the parser resolves classes
		// through the loader given to setClassLoader.
		ClassLoader recording = new ClassLoader(getClass().getClassLoader()) {
			@Override
			public Class<?> loadClass(String name) throws ClassNotFoundException {
				asked.add(name);
				return super.loadClass(name);
			}
		};
		try (SafeObjectParser parser = new SafeObjectParser(serialized(data), AbstractList.class)) {
			List<Object> loaded = parser.setClassLoader(recording).load();
			assertEquals(data.subList(0, 4), loaded.subList(0, 4));
			// Arrays use reference equality in equals, so the int array is compared with
			// Arrays.equals.
			assertTrue(Arrays.equals(new int[] { 7 }, (int[]) loaded.get(4)));
		}
		assertTrue(asked.contains("java.util.ArrayList"), asked.toString());
	}

	@Test
	void otherClassesAreRefused() throws Exception {
		try (SafeObjectParser parser = new SafeObjectParser(serialized(new Date()), String.class)) {
			// Date is neither String nor a subtype of it, so load must throw.
			assertThrows(SecurityException.class, parser::load);
		}
	}

	/**
	 * Serializes one object into memory and returns a stream over the bytes for the parser.
	 */
	private static ByteArrayInputStream serialized(Object o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(o);
		}
		return new ByteArrayInputStream(bytes.toByteArray());
	}
}
