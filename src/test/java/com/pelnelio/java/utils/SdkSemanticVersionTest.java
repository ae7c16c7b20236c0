/*
 * Checks SdkSemanticVersion parsing of the numeric core, prerelease and build parts, and its
 * ordering. It also checks the error text createIf gives for malformed strings, which create turns
 * into an exception.
 */
package com.pelnelio.java.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SdkSemanticVersionTest {
	@Test
	void parsesAllPartsAndOrdersByNumbersThenPrerelease() {
		SdkSemanticVersion version = SdkSemanticVersion.create("1.2.3-rc.1+b5");
		assertEquals("1.2.3", version.primaryVersion());
		assertEquals(Optional.of("rc.1"), version.prerelease());
		assertEquals(Optional.of("b5"), version.build());
		assertEquals("1.2.3-rc.1+b5", version.toString());
		// "0.0.0" is expected to return the shared unversioned instance itself, not an equal copy.
		assertSame(SdkSemanticVersion.unversioned(), SdkSemanticVersion.create("0.0.0"));

		// Numbers compare numerically, so 1.9.0 comes before 1.10.0. A prerelease sorts before its
		// release, and "alpha" before "alpha.1", because the shorter identifier list wins when the
		// parts so far are equal.
		List<String> sorted = List.of("1.10.0", "2.0.0", "1.9.0", "1.9.0-rc.1", "1.9.0-alpha.1", "1.9.0-alpha").stream()
				.map(SdkSemanticVersion::create).sorted().map(SdkSemanticVersion::fullVersion).collect(Collectors.toList());
		assertEquals(List.of("1.9.0-alpha", "1.9.0-alpha.1", "1.9.0-rc.1", "1.9.0", "1.10.0", "2.0.0"), sorted);
		// Build metadata is ignored by both equals and compareTo.
		assertEquals(SdkSemanticVersion.create("1.0.0+a"), SdkSemanticVersion.create("1.0.0+b"));
		assertEquals(0, SdkSemanticVersion.create("1.0.0+a").compareTo(SdkSemanticVersion.create("1.0.0+b")));
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = { "1.2.3-a-b|Only one '-' may appear", "1.2.3+b-rc|Only one '+' may appear",
			"1.2.3+a+b|Only one '+' may appear", "01.2.3|cannot have leading zeros", "1.2.3-rc.01|cannot have leading zeros",
			".1.2.3|cannot start with a period", "1.2.3-|contained no data", "1..3|Missing alphanumeric specifier",
			"1.2|must have at least majour.minor.patch", "1.2.3-rc_1|'rc_1' is not alphanumeric" })
	void malformedVersionsAreRefused(String raw, String message) {
		// createIf reports the problem as an error value, while create throws
		// IllegalArgumentException for the same input.
		String error = SdkSemanticVersion.createIf(raw).error();
		assertTrue(error.contains(message), error);
		assertThrows(IllegalArgumentException.class, () -> SdkSemanticVersion.create(raw));
	}
}
