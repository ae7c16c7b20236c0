package slc.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher's direct jobs, run from the jar with the slc-cli stand-in.
 */
class DirectIT {
	@TempDir
	Path home;

	@Test
	void commandWordsAndPropertiesReachSlcCliAndItsExitCodeIsReturned() throws Exception {
		Launch run = Launch.run(home, "-data", "ws", "generate", "--project", "p");
		assertEquals(0, run.code(), run.err());
		assertEquals("slc-cli ran [generate, --project, p] in " + Launch.ROOT + " workspace=ws colour=false width=unknown",
				run.out().strip());

		Launch noCommand = Launch.run(home);
		assertEquals(2, noCommand.code());
		assertTrue(noCommand.err().contains("no command given"), noCommand.err());
	}

	@Test
	void helpPrintsTheLauncherUsageThenSlcCliHelp() throws Exception {
		Launch run = Launch.run(home, "--help");
		assertEquals(0, run.code(), run.err());
		int usage = run.out().indexOf("Usage: launcher");
		assertTrue(usage >= 0 && run.out().indexOf("slc-cli stand-in commands:") > usage, run.out());
	}

	@Test
	void versionPrintsTheFirstChangelogLineWithAVersion() throws Exception {
		Launch run = Launch.run(home, "--version");
		assertEquals(0, run.code(), run.err());
		assertEquals(Files.readAllLines(Launch.ROOT.resolve("changelog")).get(0), run.out().strip());
	}

	@Test
	void versionRefusesAChangelogWithoutVersionOrNone() throws Exception {
		Path jar = home.resolve("slc-launcher.jar");
		Files.copy(Launch.JAR, jar);
		Launch missing = Launch.exec(home, List.of(Launch.javaExe(), "-jar", jar.toString(), "--version"));
		assertEquals(255, missing.code());
		assertTrue(missing.err().contains("Failed to read changelog"), missing.err());

		Files.writeString(home.resolve("changelog"), "Release notes\n\n- first release\n");
		Launch noVersion = Launch.exec(home, List.of(Launch.javaExe(), "-jar", jar.toString(), "--version"));
		assertEquals(252, noVersion.code());
		assertTrue(noVersion.err().contains("Changelog file is incorrectly formatted"), noVersion.err());
	}

	@Test
	void exportLogsZipsTheUcLogAndTheWorkspaceLogs(@TempDir Path outside) throws Exception {
		Files.createDirectories(home.resolve(".uc"));
		Files.writeString(home.resolve(".uc/uc.core.log"), "core");
		Path metadata = Files.createDirectories(home.resolve("SimplicityStudio/uc_workspace/.metadata"));
		Files.writeString(metadata.resolve("studio.log"), "studio");
		Files.writeString(metadata.resolve("notes.txt"), "not a log");
		Path custom = Files.createDirectories(outside.resolve("ws/.metadata"));
		Files.writeString(custom.resolve("custom.log"), "custom");

		assertEquals(0, Launch.run(home, "--export-logs", home.resolve("out").toString()).code());
		assertEquals(List.of("studio.log", "uc.core.log"), entries(home.resolve("out/uc_log.zip")));

		assertEquals(0, Launch.run(home, "-data", outside.resolve("ws").toString(), "--export-logs",
				home.resolve("out2").toString()).code());
		assertEquals(List.of("custom.log", "uc.core.log"), entries(home.resolve("out2/uc_log.zip")));
	}

	@Test
	void exportLogsWithNoLogsWritesNoZip() throws Exception {
		Launch run = Launch.run(home, "--export-logs", home.resolve("out").toString());
		assertEquals(0, run.code());
		assertTrue(run.out().contains("No logs to export."), run.out());
		assertFalse(Files.exists(home.resolve("out/uc_log.zip")));
	}

	@Test
	void javaLocationRunsSlcCliWithThatJava() throws Exception {
		Launch run = Launch.run(home, "--java-location", System.getProperty("java.home"), "-debug", "build");
		assertEquals(0, run.code(), run.err());
		assertTrue(run.out().contains("-vm, " + Launch.javaExe() + ", build"), run.out());
		assertTrue(run.out().contains("slc-cli ran [build, -debug]"), run.out());
	}

	@Test
	void javaThatFailsTheChecksIsRefusedUnlessNotVerified() throws Exception {
		Launch missing = Launch.run(home, "--java-location", home.resolve("nojava").toString(), "build");
		assertEquals(248, missing.code());
		assertTrue(missing.err().contains("Failed to verify JVM at " + home.resolve("nojava/bin/java")), missing.err());

		Path old = fakeJava("old", "java version \\\"1.8.0_301\\\"", "Java HotSpot(TM) 64-Bit Server VM");
		Launch tooOld = Launch.run(home, "--java-location", old.toString(), "build");
		assertEquals(248, tooOld.code());
		assertTrue(tooOld.err().contains("JVM version is too low"), tooOld.err());

		Path bits32 = fakeJava("x86", "openjdk 17.0.2 2022-01-18", "OpenJDK Server VM (build 17.0.2+8, mixed mode)");
		Launch notSixtyFour = Launch.run(home, "--java-location", bits32.toString(), "build");
		assertEquals(248, notSixtyFour.code());
		assertTrue(notSixtyFour.err().contains("is not 64 bit"), notSixtyFour.err());

		Path firstRelease = fakeJava("ga", "openjdk version \\\"17\\\" 2021-09-14", "OpenJDK 64-Bit Server VM (build 17+35)");
		Launch accepted = Launch.run(home, "--java-location", firstRelease.toString(), "build");
		assertEquals(0, accepted.code(), accepted.err());

		Launch notVerified = Launch.run(home, "--no-verify", "--java-location", old.toString(), "build");
		assertEquals(0, notVerified.code(), notVerified.err());
		assertTrue(notVerified.err().contains("java version \"1.8.0_301\""), notVerified.err());
	}

	@Test
	void colourAndTerminalWidthReachSlcCli() throws Exception {
		Launch terminal = Launch.inTerminal(home, "build");
		assertTrue(terminal.out().contains("colour=true width=123"), terminal.out());
		for (String noColour : List.of("--no-color", "-noColour")) {
			Launch off = Launch.inTerminal(home, noColour + " build");
			assertTrue(off.out().contains("colour=false width=123"), off.out());
		}

		assertTrue(Launch.inTerminal(home, "--help").out().contains("\u001b[33m-h"));
		String plainUsage = Launch.inTerminal(home, "--no-color --help").out();
		assertTrue(plainUsage.contains("[-h]") && !plainUsage.contains("\u001b[33m"), plainUsage);
	}

	@Test
	void debugAndTimeReportTheRun() throws Exception {
		Launch debug = Launch.run(home, "-debug", "build");
		assertTrue(debug.out().contains("Running: [" + Launch.STAND_IN.resolve("slc-cli")), debug.out());
		assertTrue(debug.out().contains("Command execution ended with return code 0"), debug.out());

		Launch time = Launch.run(home, "-time", "build");
		assertTrue(time.out().contains("Verifying JVM - "), time.out());
		assertFalse(time.out().contains("Command execution ended"), time.out());
	}

	@Test
	void optionErrorsAreUsageErrors() throws Exception {
		Launch run = Launch.run(home, "daemon-shutdown");
		assertEquals(2, run.code());
		assertTrue(run.err().contains("--daemon"), run.err());
	}

	private Path fakeJava(String name, String... versionLines) throws Exception {
		Path java = Files.createDirectories(home.resolve(name)).resolve("java");
		String script = "#!/bin/sh\n" + List.of(versionLines).stream().map(l -> "echo \"" + l + "\" >&2")
				.collect(Collectors.joining("\n")) + "\n";
		Files.writeString(java, script);
		java.toFile().setExecutable(true);
		return java;
	}

	private static List<String> entries(Path zip) throws Exception {
		try (ZipFile file = new ZipFile(zip.toFile())) {
			return file.stream().map(e -> e.getName()).sorted().toList();
		}
	}
}
