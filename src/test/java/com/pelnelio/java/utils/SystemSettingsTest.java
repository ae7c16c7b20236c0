/*
 * Checks the order in which SystemSettings resolves a value: a Java system property beats an
 * environment variable, which beats a value set in code, which beats the default. It also checks
 * how isSet reads booleans and text, the describe text, and the per-engine path overrides. The
 * environment variable case relies on the build having set STUDIO_WINE_LOCATION.
 */
package com.pelnelio.java.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The build sets STUDIO_WINE_LOCATION=from-env for the test JVM.
 */
class SystemSettingsTest {
	@AfterEach
	void clear() {
		for (SystemSettings setting : SystemSettings.values()) {
			setting.set(null);
			System.clearProperty(setting.javaProperty());
		}
		System.clearProperty("studio.adapterPackEngineFoo");
	}

	@Test
	void propertyBeforeEnvironmentBeforeSetBeforeDefault() {
		// With nothing set, MAKE_LOCATION is expected to give an empty string.
		assertEquals("", SystemSettings.MAKE_LOCATION.value());
		SystemSettings.MAKE_LOCATION.set("set");
		assertEquals("set", SystemSettings.MAKE_LOCATION.value());
		System.setProperty("studio.makeLocation", "property");
		assertEquals("property", SystemSettings.MAKE_LOCATION.value());

		SystemSettings.WINE_LOCATION.set("set");
		// The environment variable outranks the value set in code.
		assertEquals("from-env", SystemSettings.WINE_LOCATION.value());
		System.setProperty("studio.wineLocation", "property");
		assertEquals("property", SystemSettings.WINE_LOCATION.value());

		SystemSettings.ADAPTER_PACK_PATH.set(new String[] { "a", "b" });
		// An array value is reported in Arrays.toString form.
		assertEquals("[a, b]", SystemSettings.ADAPTER_PACK_PATH.value());
	}

	@Test
	void isSetReadsBooleansAndText() {
		// isSet parses text: "no" counts as false and "TRUE" as true, so case does not matter.
		assertFalse(SystemSettings.DEVICE_SCAN_DISABLE.isSet());
		SystemSettings.DEVICE_SCAN_DISABLE.set(true);
		assertTrue(SystemSettings.DEVICE_SCAN_DISABLE.isSet());
		System.setProperty("studio.deviceScanDisable", "no");
		assertFalse(SystemSettings.DEVICE_SCAN_DISABLE.isSet());
		System.setProperty("studio.deviceScanDisable", "TRUE");
		assertTrue(SystemSettings.DEVICE_SCAN_DISABLE.isSet());
	}

	@Test
	void describeAndEngineOverrides() {
		assertEquals("java system property 'studio.makeLocation' or environment variable 'STUDIO_MAKE_LOCATION'",
				SystemSettings.MAKE_LOCATION.describe());
		// Without a property, the override returns the given name. "foo" is looked up as
		// studio.adapterPackEngineFoo, with the name capitalized, and a null name gives null.
		assertEquals("foo", SystemSettings.apackEnginePathOverride("foo"));
		System.setProperty("studio.adapterPackEngineFoo", "/opt/foo");
		assertEquals("/opt/foo", SystemSettings.apackEnginePathOverride("foo"));
		assertNull(SystemSettings.apackEnginePathOverride(null));
	}
}
