package slc.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher's span, exported with the logging exporter, and its context reaching slc-cli.
 */
class TracingIT {
	private static final List<String> TRACING = List.of("-Dslc.launcher.ot.enabled=true",
			"-Dotel.java.global.autoconfigure.enabled=true", "-Dotel.traces.exporter=logging",
			"-Dotel.metrics.exporter=none", "-Dotel.logs.exporter=none");
	private static final Pattern SPAN = Pattern.compile("'java-launcher-execution' : (\\w{32}) (\\w{16})");

	@TempDir
	Path home;

	@AfterEach
	void stopDaemon() throws Exception {
		Launch.run(home, "--daemon", "daemon-shutdown");
	}

	@Test
	void directRunPassesTheLauncherSpan() throws Exception {
		assertSpanReachesSlcCli(Launch.run(home, TRACING, "build"));
	}

	@Test
	void daemonRunPassesTheLauncherSpan() throws Exception {
		assertSpanReachesSlcCli(Launch.run(home, TRACING, "--daemon", "build"));
	}

	@Test
	void withEitherSwitchOffNothingIsTraced() throws Exception {
		for (List<String> options : List.of(TRACING.subList(1, TRACING.size()),
				List.of("-Dslc.launcher.ot.enabled=true", "-Dotel.java.global.autoconfigure.enabled=false",
						"-Dotel.traces.exporter=logging"))) {
			Launch run = Launch.run(home, options, "build");
			assertEquals(0, run.code(), run.err());
			assertFalse(run.out().contains("traceparent"), run.out());
			assertFalse(run.err().contains("java-launcher-execution"), run.err());
		}
	}

	private static void assertSpanReachesSlcCli(Launch run) {
		assertEquals(0, run.code(), run.err());
		Matcher span = SPAN.matcher(run.err());
		assertTrue(span.find(), run.err());
		assertTrue(run.out().contains("traceparent=00-" + span.group(1) + "-" + span.group(2) + "-01"), run.out());
	}
}
