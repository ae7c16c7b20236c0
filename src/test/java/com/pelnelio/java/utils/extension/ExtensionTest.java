/*
 * Checks the shared Extension registry and its managers against TestMechanism. Extensions are read
 * through each added mechanism's handler, and managers react to elements present at startup and to
 * later additions and removals until disposed or shut down. Executable extensions are made from a
 * class attribute, and a missing mechanism is reported. Every test that adds a mechanism removes
 * it in a finally block, because Extension.instance() is shared by all tests.
 */
package com.pelnelio.java.utils.extension;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnelio.java.utils.Result;
import com.pelnelio.java.utils.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ExtensionTest {
	private static final String POINT = "ns.point";

	@Test
	void extensionsComeThroughTheHandlerOfEachAddedMechanism() {
		TestMechanism mechanism = new TestMechanism();
		mechanism.add(POINT, TestMechanism.element("thing", Map.of("value", "one")));
		Extension.instance().addMechanism(mechanism);
		try {
			// The handler maps each element to its value attribute, so the one element gives
			// "one".
			assertEquals(List.of("one"), Extension.instance().extensions(POINT, IExtensionInformation::getValue)
					.collect(Collectors.toList()));
			Extension.instance().recordExtensionInfo(POINT, new Object[] { "impl", new int[] { 1, 2 } });
			// Recorded info is stored as strings, with the int array in Arrays.toString form.
			assertArrayEquals(new String[] { "impl", "[1, 2]" }, Extension.instance().extensionInfo(POINT));
			assertNull(Extension.instance().extensionInfo("never.recorded"));
		} finally {
			Extension.instance().removeMechanism(mechanism);
		}
	}

	@Test
	void managersHandlePresentAndLaterElementsUntilDisposedOrShutDown() {
		TestMechanism mechanism = new TestMechanism();
		IExtensionInformation present = TestMechanism.element("thing", Map.of());
		mechanism.add(POINT, present);
		mechanism.add(POINT, TestMechanism.element("filtered", Map.of()));
		mechanism.add(POINT, TestMechanism.element("other", Map.of()));
		Extension.instance().addMechanism(mechanism);
		try {
			List<String> seen = new ArrayList<>();
			// The filter drops "filtered" elements, so that handler is never called.
			ExtensionManager manager = new ExtensionManager("ns", "point", el -> !el.getName().equals("filtered"));
			manager.addHandler("thing", (el, added, context) -> seen.add((added ? "+" : "-") + el));
			manager.addHandler("filtered", (el, added, context) -> seen.add("filtered"));
			// This handler's failure is expected to be logged without stopping startup or the
			// other handlers.
			manager.addHandler("other", (el, added, context) -> {
				throw new IllegalStateException("handler failure is logged");
			});
			manager.addPostStartupHook(() -> seen.add("hook"));
			ExtensionManagerRegistry registry = new ExtensionManagerRegistry();
			registry.add(() -> manager);
			registry.startup();
			// At startup only the present "thing" element reaches its handler, and then the
			// post-startup hook runs.
			assertEquals(List.of("+thing", "hook"), seen);

			IExtensionInformation later = TestMechanism.element("thing", Map.of());
			mechanism.add(POINT, later);
			mechanism.remove(POINT, present);
			// Later additions and removals reach the handler with added set to true or false; each
			// element prints as its name.
			assertEquals(List.of("+thing", "hook", "+thing", "-thing"), seen);

			manager.dispose();
			mechanism.add(POINT, later);
			// After dispose, no further events reach the handlers.
			assertEquals(4, seen.size());
			manager.startup();
			// Restarting handles both "thing" elements now present, then runs the hook again.
			assertEquals(List.of("+thing", "+thing", "hook"), seen.subList(4, 7));

			registry.shutdown();
			manager.startup();
			mechanism.add(POINT, later);
			// After the registry shuts down, neither startup nor a new element reaches the
			// handlers.
			assertEquals(7, seen.size());
			// Shutting down leaves the manager listed in the registry.
			assertArrayEquals(new IExtensionManager[] { manager }, registry.getExtensionManagers());
		} finally {
			Extension.instance().removeMechanism(mechanism);
		}
	}

	@Test
	void executableExtensionsAreMadeOrGiveTheError() {
		Result<Object, Throwable> made = ExtensionUtils.createClassAttr()
				.handle(TestMechanism.element("e", Map.of("class", "java.lang.StringBuilder")));
		assertInstanceOf(StringBuilder.class, made.okValue());
		Result<Object, Throwable> failed = ExtensionUtils.createExecutableExtension("impl")
				.handle(TestMechanism.element("e", Map.of("impl", "no.such.Type")));
		assertInstanceOf(IllegalArgumentException.class, failed.error());
		assertTrue(failed.error().getMessage().contains("no.such.Type"));
	}

	@Test
	void withoutAMechanismAWarningAndUnderJUnitAnException() {
		List<String> logged = new ArrayList<>();
		Log.setLogger((severity, message, t) -> logged.add(severity + " " + message));
		// With no mechanism added, the access is logged as a warning and, because this runs under
		// JUnit, also throws.
		assertThrows(IllegalStateException.class, () -> Extension.instance().extensions(POINT));
		assertEquals(List.of("WARNING No extension mechanisms loaded but accessing for " + POINT), logged);
	}
}
