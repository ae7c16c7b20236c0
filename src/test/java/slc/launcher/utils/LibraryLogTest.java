package slc.launcher.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelnelio.java.utils.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Library messages reach the launcher's logger as SlcCmdRunner routes them.
 */
class LibraryLogTest {
	private final PrintStream systemOut = System.out;
	private final PrintStream systemErr = System.err;

	@AfterEach
	void restore() {
		System.setOut(systemOut);
		System.setErr(systemErr);
	}

	@Test
	void warningsShowAsOutputInfoOnlyInDebugAndErrorsOnStandardError() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
		SlcDefaultLogger logger = new SlcDefaultLogger();
		Log.setLogger(logger.toLogger());

		Log.warning("warn|");
		Log.info("quiet|");
		Log.error("bad|");
		logger.updateDebug(true);
		Log.info("loud|");
		Log.error(new IllegalStateException("boom"));

		assertEquals("warn|loud|", out.toString(StandardCharsets.UTF_8));
		assertEquals("bad|boom" + System.lineSeparator() + " - boom", err.toString(StandardCharsets.UTF_8).lines()
				.limit(2).reduce((a, b) -> a + System.lineSeparator() + b).orElse(""));
	}
}
