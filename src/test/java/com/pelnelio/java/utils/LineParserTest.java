/*
 * Checks that LineParser hands each input line, with the caller's context, to an ILineHandler,
 * which forwards actions to the registered IActionParserListeners. End of input is reported even
 * after a canceler stops the parse. The handler here throws on the line "bad", and the test
 * expects that line to produce no action while parsing continues with the next line.
 */
package com.pelnelio.java.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelnelio.java.utils.api.IActionParserListener;
import com.pelnelio.java.utils.api.ILineHandler;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LineParserTest {
	/**
	 * Each line becomes one "line" action, and end of input is passed straight through, so
	 * recorded entries map one to one onto lines.
	 */
	private final ILineHandler<String> handler = new ILineHandler<>() {
		@Override
		public void handle(String context, String line, IActionParserListener<String> listener) {
			if (line.equals("bad")) {
				throw new IllegalStateException(line);
			}
			listener.parseAction(context, "line", line);
		}

		@Override
		public void endOfInput(String context, IActionParserListener<String> listener) {
			listener.endOfInput(context);
		}
	};

	@Test
	void linesReachTheHandlerAndActionsReachTheListeners() throws Exception {
		LineParser<String> parser = parser("a\nbad\nb\n");
		Recorder first = new Recorder();
		Recorder removed = new Recorder();
		parser.addActionListener(first);
		// Adding the same listener twice is expected to register it once; otherwise every line
		// would appear twice in first.seen.
		parser.addActionListener(first);
		parser.addActionListener(removed);
		parser.removeActionListener(removed);
		parser.parse("ctx");
		// "bad" is absent because the handler threw for it, yet parsing still reached "b".
		assertEquals(List.of("ctx:line:a", "ctx:line:b", "ctx:end"), first.seen);
		assertEquals(List.of(), removed.seen);
	}

	@Test
	void aCancelerStopsTheParseAndEndOfInputStillComes() throws Exception {
		LineParser<String> parser = parser("a\nb\nc\n");
		Recorder recorder = new Recorder();
		parser.addActionListener(recorder);
		// The canceler turns true once one action is recorded, so the parse stops after "a"; "b"
		// and "c" are never handled, but endOfInput still arrives.
		parser.parse("ctx", () -> recorder.seen.size() >= 1);
		assertEquals(List.of("ctx:line:a", "ctx:end"), recorder.seen);
	}

	private LineParser<String> parser(String text) {
		// The text is encoded as UTF-8 bytes so the parser reads it as a stream.
		return new LineParser<>(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), handler);
	}

	private static final class Recorder implements IActionParserListener<String> {
		final List<String> seen = new ArrayList<>();

		@Override
		public void parseAction(String context, String token, Object... values) {
			// Only the first value is recorded, which is the single value the handler sends.
			seen.add(context + ":" + token + ":" + values[0]);
		}

		@Override
		public void endOfInput(String context) {
			seen.add(context + ":end");
		}
	}
}
