/*
 * Checks Result's unwrapping, mapping and error handling, and Either's dispatch on its side,
 * reduction, equality, hash code and printed form.
 */
package com.pelnelio.java.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ResultTest {
	@Test
	void unwrapGivesTheValueOrCallsTheHandlerAndGivesTheDefault() {
		List<String> handled = new ArrayList<>();
		// An ok value is returned as is, and the error handler is never called.
		assertEquals("v", Result.<String, String>ok("v").unwrap(handled::add));
		assertTrue(handled.isEmpty());

		// The supplier gives the value that unwrap returns for this error, after the handler has
		// received "bad".
		Result<String, String> err = Result.err("bad", () -> "fallback");
		assertFalse(err.isOK());
		assertEquals("fallback", err.unwrap(handled::add));
		// A default passed to unwrap takes the place of the supplier's value; the handler is still
		// called, so "bad" is recorded twice.
		assertEquals("given", err.unwrap("given", handled::add));
		assertEquals(List.of("bad", "bad"), handled);
		// Without a supplier, unwrapping an error gives null.
		assertNull(Result.<String, String>err("bad").unwrap(e -> {
		}));
	}

	@Test
	void mappingKeepsTheSideThatIsSet() {
		assertEquals(Result.ok(3), Result.<String, String>ok("abc").mapResult(String::length));
		Result<String, String> err = Result.err("bad");
		assertEquals(Result.err("bad"), err.mapResult(String::length));
		// Mapping an error is expected not to carry the fallback supplier over, so unwrapping
		// gives null rather than "fallback".
		assertNull(Result.<String, String>err("bad", () -> "fallback").mapResult(String::length).unwrap(e -> {
		}));
		// transformError maps only the error side: "bad" becomes 3, while an ok value passes
		// through unchanged.
		assertEquals(Result.err(3), err.transformError(String::length));
		assertEquals(Result.ok("v"), Result.<String, String>ok("v").transformError(String::length));

		List<String> handled = new ArrayList<>();
		// mapError returns the ok value in an Optional; for an error it passes the error to the
		// consumer and returns empty.
		assertEquals(Optional.of("v"), Result.<String, String>ok("v").mapError(handled::add));
		assertEquals(Optional.empty(), err.mapError(handled::add));
		assertEquals(List.of("bad"), handled);

		assertEquals("v", Result.<String, String>ok("v").unwrapOrThrow(IllegalStateException::new));
		// unwrapOrThrow builds the exception from the error, so its message is "bad".
		assertEquals("bad", assertThrows(IllegalStateException.class, () -> err.unwrapOrThrow(IllegalStateException::new))
				.getMessage());
	}

	@Test
	void eitherDispatchesOnItsSideAndComparesByValue() {
		Either<String, Integer> left = Either.ofLeft("a");
		Either<String, Integer> right = Either.ofRight(2);
		assertEquals("a!", left.map(s -> s + "!", i -> "n" + i));
		assertEquals("n2", right.map(s -> s + "!", i -> "n" + i));
		List<Object> seen = new ArrayList<>();
		left.either(seen::add, seen::add);
		right.either(seen::add, seen::add);
		assertEquals(List.of("a", 2), seen);
		// reduce returns whichever side is set when both sides have the same type.
		assertEquals("x", Either.reduce(Either.<String, String>ofRight("x")));

		assertEquals(Either.ofLeft("a"), left);
		// A Right holding the same value is not equal to a Left.
		assertNotEquals(Either.ofRight("a"), left);
		// Left's hash code is expected to be 544 plus the value's hash; "a" hashes to 97, giving
		// 641.
		assertEquals(544 + "a".hashCode(), left.hashCode());
		assertEquals("Left with a", left.toString());
		assertEquals("Right with 2", right.toString());
	}
}
