/*
 * Checks that OnOffRule reads the same rules from lines, a reader and a file, and how concatenated
 * rules combine, with later rules overriding earlier ones.
 */
package com.pelnelio.java.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OnOffRuleTest {
	/**
	 * " - " is read as the global rule off once trimmed. "-b" followed by "+b" leaves b included,
	 * so the later line wins. "not a rule" is expected to be ignored.
	 */
	private static final String[] LINES = { " - ", "+a", "-b", "+b", "not a rule" };

	@TempDir
	Path dir;

	@Test
	void readsGlobalAndPerValueRulesFromLinesReaderAndFile() throws Exception {
		Path file = Files.writeString(dir.resolve("rules"), String.join("\n", LINES));
		for (OnOffRule rule : List.of(OnOffRule.read(LINES),
				OnOffRule.read(new LineNumberReader(new StringReader(String.join("\n", LINES)))),
				OnOffRule.read(file.toFile()))) {
			assertFalse(rule.globalRule());
			assertArrayEquals(new String[] { "a", "b" }, rule.includes());
			assertArrayEquals(new String[0], rule.excludes());
			// The printed form is the global sign, then the includes, then the excludes, separated
			// by semicolons.
			assertEquals("-;+a;+b", rule.toString());
		}
	}

	@Test
	void laterRulesWinWhenConcatenated() {
		// The null argument is expected to be skipped. The second rule's -a and +c override the
		// first rule's +a and -c, and d is added as an include.
		OnOffRule joined = OnOffRule.concatenate(OnOffRule.read("-", "+a", "-c"), null, OnOffRule.read("-a", "+c", "+d"));
		assertEquals("+;+c;+d;-a", joined.toString());
		// Only the first character, the global sign, is checked: the default rule made with false
		// is expected to give "-".
		assertEquals("-", OnOffRule.concatenate(OnOffRule.read("+x"), OnOffRule.createDefault(false)).toString()
				.substring(0, 1));
	}
}
