/*
 * Checks that InfoBlockFile parses one sample text the same way whether it comes as a string, a
 * file or a URL. It also checks that the printed form reads back to equal content, and that two
 * malformed inputs are refused with IOException messages.
 */
package com.pelnelio.java.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InfoBlockFileTest {
	/**
	 * The sample repeats id inside dev, so indexed lookup of id works while single-value lookup is
	 * expected to fail. Comment lines are expected to be dropped from the loose lines.
	 */
	private static final String TEXT = "# a comment\nname = demo\nloose line\ndev {\n  id=1\n  id=2\n  # inner comment\n"
			+ "  a free line\n}\n";

	@TempDir
	Path dir;

	@Test
	void readsGlobalsBlocksAndLooseLinesFromTextFileAndUrl() throws Exception {
		Path file = Files.writeString(dir.resolve("info.txt"), TEXT);
		// All three read paths must give the same parsed result, so the same assertions run over
		// each.
		for (InfoBlockFile info : List.of(InfoBlockFile.read(TEXT), InfoBlockFile.read(file.toFile()),
				InfoBlockFile.read(file.toUri().toURL()))) {
			assertEquals("demo", info.globalValue("name"));
			assertArrayEquals(new String[] { "loose line" }, info.looseLines());
			InfoBlock dev = info.block("dev");
			assertEquals(2, dev.keyCount("id"));
			// Index 1 selects the second occurrence of id, whose value is "2".
			assertEquals("2", dev.value("id", 1));
			assertArrayEquals(new String[] { "a free line" }, dev.looseLines());
			assertThrows(IOException.class, () -> dev.value("id"));
		}
	}

	@Test
	void writtenTextReadsBackToTheSameContent() throws Exception {
		InfoBlockFile info = InfoBlockFile.read(TEXT);
		InfoBlockFile again = InfoBlockFile.read(info.toString());
		// Printed forms are compared, so one write-then-read round trip must print identically.
		assertEquals(info.toString(), again.toString());
		assertArrayEquals(info.globalKeys(), again.globalKeys());
		assertEquals(info.block("dev").toString(), again.block("dev").toString());
	}

	@Test
	void formatErrors() {
		// A line that starts with '=' has no key, and a brace with no block name before it breaks
		// the block format; each is expected to give its own message prefix.
		assertTrue(assertThrows(IOException.class, () -> InfoBlockFile.read("=value")).getMessage()
				.startsWith("Invalid line"));
		assertTrue(assertThrows(IOException.class, () -> InfoBlockFile.read("{\n}")).getMessage()
				.startsWith("Wrong format"));
	}
}
