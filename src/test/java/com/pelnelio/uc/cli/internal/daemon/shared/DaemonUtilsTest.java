/*
 * Tests the data folder rules behind the daemon search, with DaemonUtils' process functions
 * mocked: the current pid is the test JVM's, and every pid except DEAD counts as active. A
 * daemon's folders under location are named from its name with _pdata. An empty .running marks a
 * folder awaiting its daemon, and one with process_id and port_number marks a running daemon;
 * .version holds key=value lines compared with ours. The tests cover creating an awaiting folder,
 * filling and finding it, timing out, cleaning dead or broken folders, and taking the .lock file.
 */
package com.pelnelio.uc.cli.internal.daemon.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data folder rules the daemon search rests on.
 */
class DaemonUtilsTest {
	private static final IInfoTracer QUIET = message -> {
	};
	/**
	 * A pid the mocked isProcessActive reports as not running.
	 */
	private static final long DEAD = 999_999_999L;

	@TempDir
	Path location;
	private ISlcDaemon daemon;
	private DaemonVersionInfo ours;

	@BeforeEach
	void setUp() throws Exception {
		// A daemon named "cli" whose folders live in the temp location; newFolderName is not
		// overridden, so the interface's default is what newFolderNamesCountUp tests.
		daemon = new ISlcDaemon() {
			@Override
			public String daemonName() {
				return "cli";
			}

			@Override
			public Path location() {
				return location;
			}
		};
		// The version info a folder's .version must equal to count as SAME.
		Files.writeString(location.resolve("ours.version"), "slc_cli=1.0.0\n");
		ours = DaemonVersionInfo.create(location.resolve("ours.version"));
		// The mock is static state on DaemonUtils; restore puts the real functions back after each
		// test.
		DaemonUtils.mockOutProcessFunctions(new DaemonUtils.IDaemonProcessFunctions() {
			@Override
			public long currentProcessId() {
				return ProcessHandle.current().pid();
			}

			@Override
			public boolean isProcessActive(long pid) {
				return pid != DEAD;
			}
		});
	}

	@AfterEach
	void restore() {
		DaemonUtils.mockRestoreProcessFunctions();
	}

	@Test
	void aLaunchedDaemonFillsTheAwaitingFolderAndIsFound() throws Exception {
		// The first free name, cli_pdata, becomes the awaiting folder, and a search right after
		// reports it as awaiting.
		Path folder = DaemonUtils.ensureCreatedNewAwaitingDataDirectory(daemon, QUIET);
		assertEquals(location.resolve("cli_pdata"), folder);
		var awaiting = assertInstanceOf(DaemonSearchResult.AwaitingFiles.class,
				DaemonUtils.searchForMatchingOrAwaiting(daemon, ours, QUIET));
		assertEquals(folder, awaiting.awaiting().get(0).dataFolder());

		// fillInRunning writes port 4242 and the current pid into .running, and waitForRunning
		// returns that data. The next search then finds an acceptable daemon with the test JVM's
		// pid, and no .lock is left behind.
		DaemonUtils.fillInRunning(ours, folder, daemon, 4242, QUIET);
		Optional<SlcDaemonSharedData> filled = DaemonUtils.waitForRunning(List.of(folder.resolve(".running")), ours, QUIET);
		assertEquals(4242, filled.orElseThrow().portNumber());
		var found = assertInstanceOf(DaemonSearchResult.AcceptableDaemon.class,
				DaemonUtils.searchForMatchingOrAwaiting(daemon, ours, QUIET));
		assertEquals(ProcessHandle.current().pid(), found.daemon().processId());
		assertFalse(Files.exists(folder.resolve(".lock")));
	}

	@Test
	void anAwaitingFolderNeverFilledTimesOutAndIsCleaned() throws Exception {
		Path folder = DaemonUtils.ensureCreatedNewAwaitingDataDirectory(daemon, QUIET);
		// The extra argument 1 bounds the wait. Nothing ever fills .running, so the result is
		// empty and the awaiting .running is deleted, which frees cli_pdata to be handed out
		// again.
		assertTrue(DaemonUtils.waitForRunning(List.of(folder.resolve(".running")), ours, 1, QUIET).isEmpty());
		assertFalse(Files.exists(folder.resolve(".running")));
		assertEquals(folder, DaemonUtils.ensureCreatedNewAwaitingDataDirectory(daemon, QUIET));
	}

	@Test
	void runningFileStates() throws Exception {
		Path running = location.resolve(".running");
		// In order: no file, an empty file (awaiting), a missing port or a non-numeric pid
		// (corrupted), then both keys parsed, with the folder holding the file as dataFolder.
		assertSame(RunningFileRead.EmptyStates.NO_RUNNING_FILE, DaemonUtils.readRunningFile(running));
		Files.writeString(running, "");
		assertSame(RunningFileRead.EmptyStates.AWAITING_RUNNING_FILE, DaemonUtils.readRunningFile(running));
		Files.writeString(running, "process_id=12\n");
		assertSame(RunningFileRead.EmptyStates.CORRUPTED_RUNNING_FILE, DaemonUtils.readRunningFile(running));
		Files.writeString(running, "process_id=twelve\nport_number=80\n");
		assertSame(RunningFileRead.EmptyStates.CORRUPTED_RUNNING_FILE, DaemonUtils.readRunningFile(running));
		Files.writeString(running, "process_id=12\nport_number=80\n");
		SlcDaemonSharedData data = DaemonUtils.readRunningFile(running).connectedDaemon().orElseThrow();
		assertEquals(12, data.processId());
		assertEquals(80, data.portNumber());
		assertEquals(location, data.dataFolder());
	}

	@Test
	void checkDataDirectoryKeepsLiveMatchesAndCleansTheRest() throws Exception {
		Path live = folder("live", "process_id=12\nport_number=80\n", "slc_cli=1.0.0");
		// With true, only a matching version is returned. A live daemon of another version gives
		// empty but keeps its files, and false returns its folder.
		assertTrue(DaemonUtils.checkDataDirectory(live, ours, true, QUIET).orElseThrow().sharedData().isPresent());

		Path other = folder("other", "process_id=12\nport_number=80\n", "slc_cli=2.0.0");
		assertTrue(DaemonUtils.checkDataDirectory(other, ours, true, QUIET).isEmpty());
		assertTrue(Files.exists(other.resolve(".running")), "a live daemon of another version is left alone");
		assertTrue(DaemonUtils.checkDataDirectory(other, ours, false, QUIET).isPresent());

		// The cleaned cases are a dead pid with either version, a live pid with an empty .version,
		// and a .running without process_id. Each gives empty and deletes both marker files.
		for (String[] cleaned : new String[][] { { "process_id=" + DEAD + "\nport_number=80\n", "slc_cli=1.0.0" },
				{ "process_id=" + DEAD + "\nport_number=80\n", "slc_cli=2.0.0" },
				{ "process_id=12\nport_number=80\n", "" }, { "port_number=80\n", "slc_cli=1.0.0" } }) {
			Path folder = folder("cleaned", cleaned[0], cleaned[1]);
			assertTrue(DaemonUtils.checkDataDirectory(folder, ours, true, QUIET).isEmpty());
			assertFalse(Files.exists(folder.resolve(".running")), cleaned[0] + cleaned[1]);
			assertFalse(Files.exists(folder.resolve(".version")), cleaned[0] + cleaned[1]);
		}

		// An empty .running with a matching version stays, as an awaiting folder with no shared
		// data yet.
		Path awaiting = folder("awaiting", "", "slc_cli=1.0.0");
		DataDirectoryStatus status = DaemonUtils.checkDataDirectory(awaiting, ours, true, QUIET).orElseThrow();
		assertTrue(status.runningFileStatus().isAwaiting());
		assertTrue(status.sharedData().isEmpty());

		Path dead = folder("cli_pdata", "process_id=" + DEAD + "\nport_number=80\n", "slc_cli=1.0.0");
		// Even with null version info, the search reports Nothing here and deletes the dead
		// daemon's .running in cli_pdata.
		assertSame(DaemonSearchResult.Nothing.INSTANCE, DaemonUtils.searchForMatchingOrAwaiting(daemon, null, QUIET));
		assertFalse(Files.exists(dead.resolve(".running")));
	}

	@Test
	void versionComparison() throws Exception {
		Path same = Files.writeString(location.resolve("same"), "slc_cli=1.0.0\n");
		Path different = Files.writeString(location.resolve("different"), "slc_cli=1.0.0\nextra=1\n");
		Path empty = Files.writeString(location.resolve("empty"), "");
		// One equal key gives SAME, an extra key gives DIFFERENT, and an empty file gives BROKEN.
		// create returns null for an empty file and throws for a missing one. versionContent puts
		// extra=1 before slc_cli=1.0.0, joined by the platform line separator.
		assertEquals(DaemonVersionInfo.VersionComparison.SAME, ours.strictVersionCompare(same));
		assertEquals(DaemonVersionInfo.VersionComparison.DIFFERENT, ours.strictVersionCompare(different));
		assertEquals(DaemonVersionInfo.VersionComparison.BROKEN, ours.strictVersionCompare(empty));
		assertNull(DaemonVersionInfo.create(empty));
		assertThrows(IllegalArgumentException.class, () -> DaemonVersionInfo.create(location.resolve("missing")));
		assertEquals("extra=1" + System.lineSeparator() + "slc_cli=1.0.0",
				DaemonVersionInfo.create(different).versionContent());
	}

	@Test
	void aLockHeldByALiveProcessIsRefusedAndAStaleOneRepaired() throws Exception {
		Path lock = location.resolve(".lock");
		// A lock naming active pid 12 is refused. One naming DEAD is taken over: it is rewritten
		// with the current pid and deleted when the try-with-resources closes it. A lock in a
		// missing folder also fails.
		Files.writeString(lock, "12");
		assertThrows(LockFileAcquisitionException.class,
				() -> DaemonUtils.acquireLockInternal(lock, 1, 1, QUIET, null));

		Files.writeString(lock, String.valueOf(DEAD));
		try (var held = DaemonUtils.acquireLockInternal(lock, 1, 1, QUIET, null)) {
			assertEquals(String.valueOf(ProcessHandle.current().pid()), Files.readString(lock));
		}
		assertFalse(Files.exists(lock));
		assertThrows(LockFileAcquisitionException.class,
				() -> DaemonUtils.acquireLock(location.resolve("missing/.lock"), QUIET));
	}

	@Test
	void newFolderNamesCountUp() throws Exception {
		// Names count up as folders are taken: cli_pdata, then cli_pdata_0, then cli_pdata_1.
		// MainStudioDaemon uses its own prefix, and a location that is a regular file is refused.
		assertEquals("cli_pdata", daemon.newFolderName(location));
		Files.createDirectory(location.resolve("cli_pdata"));
		assertEquals("cli_pdata_0", daemon.newFolderName(location));
		Files.createDirectory(location.resolve("cli_pdata_0"));
		assertEquals("cli_pdata_1", daemon.newFolderName(location));
		assertEquals("mainstudio_pdata", MainStudioDaemon.INSTANCE.newFolderName(location));
		assertThrows(IllegalArgumentException.class, () -> daemon.newFolderName(location.resolve("ours.version")));
	}

	/**
	 * A repeated name reuses the folder and overwrites both files, which the loop over cleaned
	 * cases relies on.
	 */
	private Path folder(String name, String running, String version) throws Exception {
		Path folder = Files.createDirectories(location.resolve(name));
		Files.writeString(folder.resolve(".running"), running);
		Files.writeString(folder.resolve(".version"), version);
		return folder;
	}
}
