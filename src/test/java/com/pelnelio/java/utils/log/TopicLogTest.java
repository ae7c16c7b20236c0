/*
 * Runs TopicLog against an ITopicLogControl whose answers come from the test's own fields, so a
 * test can switch logging on and off between calls on the same log. The control puts the primary
 * and backup files in the JUnit temp folder. It sends console output to the shared StringWriter,
 * so each test can read both the file and the console after shutdown.
 */
package com.pelnelio.java.utils.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnelio.java.utils.enums.Severity;

import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TopicLogTest {
	/**
	 * Regex prefix for a time stamp: a four-digit year, two-digit date and time fields,
	 * three-digit milliseconds, then a colon and a space. String.matches must match the whole
	 * line, so each pattern also spells out the rest of the line.
	 */
	private static final String STAMP = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}: ";

	@TempDir
	Path dir;
	private final StringWriter console = new StringWriter();
	/**
	 * The control reads these on every call, so changing them in the middle of a test changes what
	 * the next log call does.
	 */
	private boolean enabled = true;
	private boolean consoleEnabled = true;

	private final ITopicLogControl control = new ITopicLogControl() {
		@Override
		public Optional<PrintWriter> consoleWriter() {
			// Each call wraps the same StringWriter in a new PrintWriter, so all console output
			// collects in console.
			return Optional.of(new PrintWriter(console));
		}

		@Override
		public boolean isConsoleLoggingEnabled() {
			return consoleEnabled;
		}

		@Override
		public boolean isLoggingEnabled() {
			return enabled;
		}

		@Override
		public Path resolvePath(boolean backup) {
			return dir.resolve(backup ? "topic.bak" : "topic.log");
		}
	};

	@Test
	void everyLogFormWritesTimeStampedLinesToTheFileAndTheConsole() throws Exception {
		TopicLog log = new TopicLog(control, "topic");
		log.log("plain");
		log.log(new IllegalStateException("thrown"));
		log.log(Severity.WARNING, "severe", null);
		log.log("with", new IllegalArgumentException("cause"));
		log.shutdown();

		// Only the header and the first entry are checked by position; the later entries are
		// searched anywhere in the file, so extra lines between them don't break the test.
		List<String> lines = Files.readAllLines(log.getPrimaryLogFile().toPath());
		assertTrue(lines.get(0).matches(STAMP + "Log started."), lines.get(0));
		assertTrue(lines.get(1).matches(STAMP + "plain"), lines.get(1));
		assertTrue(lines.stream().anyMatch(l -> l.matches(STAMP + "Exception: thrown")), lines.toString());
		assertTrue(lines.stream().anyMatch(l -> l.matches(STAMP + "WARNING: severe")), lines.toString());
		assertTrue(lines.stream().anyMatch(l -> l.matches(STAMP + "Exception: cause")), lines.toString());
		assertTrue(console.toString().contains("plain") && console.toString().contains("WARNING: severe"));
	}

	@Test
	void disabledLoggingWritesNothingAndClosesTheFile() throws Exception {
		// Both switches are off before construction, so the log must create no primary file and
		// write nothing to the console.
		enabled = false;
		consoleEnabled = false;
		TopicLog log = new TopicLog(control);
		log.log("dropped");
		assertFalse(Files.exists(log.getPrimaryLogFile().toPath()));
		assertEquals("", console.toString());

		enabled = true;
		log.log("first");
		enabled = false;
		log.log("dropped too");
		enabled = true;
		log.log("second");
		log.shutdown();
		String text = Files.readString(log.getPrimaryLogFile().toPath());
		// split with limit -1 gives one more piece than there are occurrences. A result of 2 means
		// two "Log started." headers: the disabled call ended the first session and re-enabling
		// began a new one.
		assertEquals(2, text.split("Log started.", -1).length - 1, text);
		assertFalse(text.contains("dropped"), text);
	}

	@Test
	void aPrimaryPastTheLimitMovesToTheBackup() throws Exception {
		// setLength makes a file one byte past 50 MiB without writing data. The old backup must be
		// replaced: the backup takes the primary's exact size, and the new primary holds only the
		// fresh lines, under 1000 bytes.
		try (RandomAccessFile big = new RandomAccessFile(dir.resolve("topic.log").toFile(), "rw")) {
			big.setLength(50L * 1024 * 1024 + 1);
		}
		Files.writeString(dir.resolve("topic.bak"), "old backup");
		TopicLog log = new TopicLog(control);
		log.log("fresh");
		log.shutdown();
		assertEquals(50L * 1024 * 1024 + 1, Files.size(log.getBackupLogFile().toPath()));
		assertTrue(Files.readString(log.getPrimaryLogFile().toPath()).contains("fresh"));
		assertTrue(Files.size(log.getPrimaryLogFile().toPath()) < 1000);
	}
}
