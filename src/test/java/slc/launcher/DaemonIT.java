/*
 * Integration tests that run the launcher's --daemon mode through Launch.run with a temporary
 * home, so daemon data folders appear under home/.uc/cli. Each test learns a daemon's pid from its
 * folder's .running through DaemonUtils.readRunningFile. The tests check reuse, shutdown, idle
 * timeouts, usage errors, direct fallback, and replacement of dead or other-version daemons.
 * stopDaemons destroys every process started directly and every daemon still named in a .running,
 * and waits for each to exit.
 */
package slc.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnelio.uc.cli.internal.daemon.shared.DaemonUtils;
import com.pelnelio.uc.cli.internal.daemon.shared.SlcDaemonSharedData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher's --daemon jobs, run from the jar with the slc-cli stand-in as the daemon.
 */
class DaemonIT {
	@TempDir
	Path home;
	private final List<Process> started = new ArrayList<>();

	@AfterEach
	void stopDaemons() throws Exception {
		started.forEach(Process::destroy);
		if (Files.isDirectory(cli())) {
			try (Stream<Path> folders = Files.list(cli())) {
				for (Path folder : folders.toList()) {
					long pid = pid(folder.getFileName().toString());
					ProcessHandle.of(pid).ifPresent(daemon -> {
						daemon.destroy();
						daemon.onExit().join();
					});
				}
			}
		}
	}

	@Test
	void firstRunLaunchesTheDaemonAndLaterRunsReuseIt() throws Exception {
		Files.deleteIfExists(Launch.STAND_IN.resolve(".version"));
		Launch first = Launch.run(home, "--daemon", "build", "x");
		assertEquals(0, first.code(), first.err());
		// The first run must print the first-run notice and the forwarded command line, with
		// colour=false and width=unknown.
		assertTrue(first.out().contains("First SLC CLI run"), first.out());
		assertTrue(first.out().contains("slc-cli ran [build, x] in " + Launch.ROOT + " colour=false width=unknown"),
				first.out());
		// The first run's daemon is recorded in cli_pdata and must be alive. The second run must
		// reuse it (same pid), with -time adding the connection time line.
		long daemon = pid("cli_pdata");
		assertTrue(ProcessHandle.of(daemon).isPresent());

		Launch second = Launch.run(home, "--daemon", "-time", "build");
		assertTrue(second.out().contains("slc-cli ran [build]"), second.out());
		assertTrue(second.out().contains("Total Connection time"), second.out());
		assertFalse(second.out().contains("First SLC CLI run"), second.out());
		assertEquals(daemon, pid("cli_pdata"));

		Launch noCommand = Launch.run(home, "--daemon");
		// A missing command exits 2, like the usage errors in
		// daemonTimeoutConflictsAreUsageErrors.
		assertEquals(2, noCommand.code());
		assertTrue(noCommand.out().contains("no command given"), noCommand.out());
	}

	@Test
	void shutdownStopsTheDaemonAndIsHarmlessWithoutOne() throws Exception {
		assertEquals(0, Launch.run(home, "--daemon", "build").code());
		ProcessHandle daemon = ProcessHandle.of(pid("cli_pdata")).orElseThrow();

		assertEquals(0, Launch.run(home, "--daemon", "daemon-shutdown").code());
		// Shutdown exits 0, the daemon stops within 30 seconds and its .running is gone. A second
		// shutdown with no daemon still exits 0, with a notice.
		daemon.onExit().get(30, TimeUnit.SECONDS);
		assertFalse(Files.exists(cli().resolve("cli_pdata/.running")));

		Launch again = Launch.run(home, "--daemon", "daemon-shutdown");
		assertEquals(0, again.code());
		assertTrue(again.out().contains("Could not contact running Daemon. Is it already shutdown?"), again.out());
	}

	@Test
	void doNotLaunchUsesOnlyARunningDaemon() throws Exception {
		// An empty .running marks cli_pdata as awaiting. With launching forbidden, the run exits
		// 253 and leaves that file in place. Once a real daemon runs, the same flag uses it.
		Files.createDirectories(cli().resolve("cli_pdata"));
		Files.createFile(cli().resolve("cli_pdata/.running"));
		Launch none = Launch.run(home, "--daemon", "--do-not-launch-daemon", "build");
		assertEquals(253, none.code());
		assertTrue(none.out().contains("No running SLC Daemon found but requested not to launch a new daemon."),
				none.out());
		assertTrue(Files.exists(cli().resolve("cli_pdata/.running")), "an awaiting folder is left to its launcher");
		Files.delete(cli().resolve("cli_pdata/.running"));

		assertEquals(0, Launch.run(home, "--daemon", "build").code());
		Launch used = Launch.run(home, "--daemon", "--do-not-launch-daemon", "build");
		assertEquals(0, used.code());
		assertTrue(used.out().contains("slc-cli ran [build]"), used.out());
	}

	@Test
	void daemonTimeoutConflictsAreUsageErrors() throws Exception {
		// Conflicting flags and a negative timeout are usage errors: exit code 2, with the message
		// on stderr.
		Launch both = Launch.run(home, "--daemon", "--do-not-launch-daemon", "--daemon-timeout", "5", "build");
		assertEquals(2, both.code());
		assertTrue(both.err().contains("Cannot specify both a timeout"), both.err());

		Launch negative = Launch.run(home, "--daemon", "--daemon-timeout", "-5", "build");
		assertEquals(2, negative.code());
		assertTrue(negative.err().contains("Daemon timeout cannot be less than 0."), negative.err());
	}

	@Test
	void daemonTimeoutStopsTheIdleDaemon() throws Exception {
		// The timeout reaches the daemon as the shutdown-minutes system property. Left idle, the
		// daemon must exit by itself within 120 seconds and remove its .running.
		assertEquals(0, Launch.run(home, "--daemon", "--daemon-timeout", "1", "build").code());
		ProcessHandle daemon = ProcessHandle.of(pid("cli_pdata")).orElseThrow();
		assertTrue(List.of(daemon.info().arguments().orElseThrow()).contains("-Dslc_cli_servlet_shutdown_minutes=1"));

		daemon.onExit().get(120, TimeUnit.SECONDS);
		assertFalse(Files.exists(cli().resolve("cli_pdata/.running")));
	}

	@Test
	void withoutAUsableDaemonTheCommandRunsDirectlyUnlessDaemonOnly() throws Exception {
		Files.createDirectories(home.resolve(".uc"));
		// A regular file where the cli folder belongs leaves no place for data folders, so no
		// daemon starts. The plain run falls back to running the command directly, while
		// daemon-only mode exits 253 without running it.
		Files.writeString(cli(), "not a folder");

		Launch fallback = Launch.run(home, "--daemon", "build");
		assertEquals(0, fallback.code());
		assertTrue(fallback.out().contains("SLC Daemon could not be started. Falling back to direct call."),
				fallback.out());
		assertTrue(fallback.out().contains("slc-cli ran [build]"), fallback.out());

		Launch only = Launch.run(home, "--daemon", "--daemon-only", "build");
		assertEquals(253, only.code());
		assertFalse(only.out().contains("slc-cli ran"), only.out());
	}

	@Test
	void aDaemonThatNeverStartsLeavesNoAwaitingRunningFile() throws Exception {
		Path noSlcCli = Files.createDirectories(home.resolve("empty"));
		// An empty --slc-location leaves nothing to launch. The run exits 255, and no awaiting
		// .running may be left in cli_pdata.
		Launch run = Launch.run(home, "--slc-location", noSlcCli.toString(), "--daemon", "build");
		assertEquals(255, run.code());
		assertFalse(Files.exists(cli().resolve("cli_pdata/.running")));
	}

	@Test
	void daemonsOfOtherVersionsAreUsedOnlyForDevTestAndDeadOnesAreReplaced() throws Exception {
		assertEquals(0, Launch.run(home, "--daemon", "build").code());
		long first = pid("cli_pdata");
		// Writing 0.9.0 makes the running daemon another version. --dev-test still uses it, so no
		// cli_pdata_0 appears. A plain run starts a new daemon in cli_pdata_0 while the first
		// keeps running.
		Files.writeString(cli().resolve("cli_pdata/.version"), "slc_cli=0.9.0");

		assertEquals(0, Launch.run(home, "--daemon", "--dev-test", "build").code());
		assertFalse(Files.exists(cli().resolve("cli_pdata_0")));

		assertEquals(0, Launch.run(home, "--daemon", "build").code());
		assertNotEquals(first, pid("cli_pdata_0"));
		assertTrue(ProcessHandle.of(first).isPresent());

		// The finished process supplies a pid that no longer runs. Both folders are set to name
		// it, their real daemons are destroyed, and cli_pdata_0 is also given the old version.
		Process finished = new ProcessBuilder("true").start();
		finished.waitFor();
		ProcessHandle.of(first).ifPresent(ProcessHandle::destroy);
		Files.writeString(cli().resolve("cli_pdata/.running"), "process_id=" + finished.pid() + "\nport_number=1\n");
		Files.writeString(cli().resolve("cli_pdata_0/.version"), "slc_cli=0.9.0");
		ProcessHandle.of(pid("cli_pdata_0")).orElseThrow().destroy();
		Files.writeString(cli().resolve("cli_pdata_0/.running"), "process_id=" + finished.pid() + "\nport_number=1\n");

		// The next run must clean both stale folders and start a live replacement, which takes the
		// freed name cli_pdata.
		assertEquals(0, Launch.run(home, "--daemon", "build").code());
		long replacement = pid("cli_pdata");
		assertNotEquals(finished.pid(), replacement);
		assertTrue(ProcessHandle.of(replacement).isPresent());
		assertFalse(Files.exists(cli().resolve("cli_pdata_0/.running")));
	}

	@Test
	void simplicityStudioUsesTheMainStudioDaemonOrFallsBackToTheSearch() throws Exception {
		// Starts the program directly as the mainstudio daemon, with HOME pointing at the temp
		// home. It then polls up to 300 times, 100 ms apart, until that daemon's .running names a
		// pid.
		ProcessBuilder mainStudio = new ProcessBuilder(Launch.STAND_IN.resolve("slc-cli").toString(), "-vmargs",
				"-Dslc_daemon=true", "-Dslc_standin_daemon=mainstudio").redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.DISCARD);
		mainStudio.environment().put("HOME", home.toString());
		started.add(mainStudio.start());
		for (int i = 0; i < 300 && pid("mainstudio_pdata") < 0; i++) {
			Thread.sleep(100);
		}

		// While the mainstudio daemon runs, the studio flag uses it and no cli_pdata is made. Once
		// that daemon is stopped, the run reports the problem on stderr, launches a cli_pdata
		// daemon through the normal search, and removes the stale mainstudio .running.
		Launch with = Launch.run(home, "--daemon", "--simplicity-studio", "build");
		assertEquals(0, with.code(), with.err());
		assertTrue(with.out().contains("slc-cli ran [build]"), with.out());
		assertFalse(Files.exists(cli().resolve("cli_pdata")));

		started.get(0).destroy();
		started.get(0).onExit().get(30, TimeUnit.SECONDS);
		Launch without = Launch.run(home, "--daemon", "--simplicity-studio", "build");
		assertEquals(0, without.code(), without.err());
		assertTrue(without.err().contains("Problems trying to find a Simplicity Studio instance"), without.err());
		assertTrue(pid("cli_pdata") > 0);
		assertFalse(Files.exists(cli().resolve("mainstudio_pdata/.running")));
	}

	private Path cli() {
		return home.resolve(".uc/cli");
	}

	/** The daemon process id in a data folder's .running, or -1. */
	private long pid(String folder) {
		return DaemonUtils.readRunningFile(cli().resolve(folder).resolve(".running")).connectedDaemon()
				.map(SlcDaemonSharedData::processId).orElse(-1L);
	}
}
