/*
 * Checks DirectoryMonitor against a temporary folder: reported file creations, changes and
 * deletions, recursive watching that picks up new folders up to a depth, checkForChanges comparing
 * against the last seen state, and stop ending all watcher threads. Each callback queues its type
 * and the path relative to the folder. awaitEvent takes events off that queue, discarding others,
 * until the expected one arrives or ten seconds pass.
 */
package com.pelnelio.java.utils.files.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnelio.java.utils.files.monitor.IDirectoryNotifier.TYPE;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectoryMonitorTest {
	@TempDir
	Path dir;
	/**
	 * The monitor's callback may run on another thread, so events go into a blocking queue that
	 * the test thread can poll with a timeout.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	private DirectoryMonitor monitor;

	@AfterEach
	void stop() {
		monitor.stop();
	}

	@Test
	void reportsFilesCreatedModifiedAndDeleted() throws Exception {
		Files.createDirectory(dir.resolve("sub"));
		monitor = DirectoryMonitor.start(dir.toFile(), false, this::record);
		Path file = Files.writeString(dir.resolve("a.txt"), "1");
		awaitEvent("CREATED a.txt");
		Files.writeString(file, "22");
		awaitEvent("MODIFIED a.txt");
		Files.delete(file);
		awaitEvent("DELETED a.txt");
		// Changes inside the subfolder are expected to go unreported. Writing last.txt afterwards
		// gives an event to wait for before checking that none of them appeared.
		Files.writeString(dir.resolve("sub/inner.txt"), "x");
		Files.delete(dir.resolve("sub/inner.txt"));
		Files.delete(dir.resolve("sub"));
		Files.writeString(dir.resolve("last.txt"), "x");
		awaitEvent("CREATED last.txt");
		assertTrue(events.stream().noneMatch(e -> e.contains("sub") || e.contains("inner")), events.toString());
	}

	@Test
	void recursiveMonitoringFollowsNewFoldersUpToTheDepth() throws Exception {
		Files.createDirectories(dir.resolve("old"));
		// With depth 2, new/deep/at-depth.txt lies within reach and is reported, while
		// new/deep/deeper/too-deep.txt is one level deeper and is not.
		monitor = DirectoryMonitor.startRecursive(dir.toFile(), false, 2, this::record);
		Files.writeString(dir.resolve("old/in-old.txt"), "x");
		awaitEvent("CREATED old/in-old.txt");
		Path fresh = Files.createDirectories(dir.resolve("new"));
		// Writing into the new folder at once checks that its first file is still reported after
		// the folder is picked up.
		Files.writeString(fresh.resolve("right-away.txt"), "x");
		awaitEvent("CREATED new/right-away.txt");
		Files.createDirectories(dir.resolve("new/deep/deeper"));
		awaitEvent("CREATED new/deep");
		Files.writeString(dir.resolve("new/deep/deeper/too-deep.txt"), "x");
		Files.writeString(dir.resolve("new/deep/at-depth.txt"), "x");
		awaitEvent("CREATED new/deep/at-depth.txt");
		assertTrue(events.stream().noneMatch(e -> e.contains("too-deep")), events.toString());
	}

	@Test
	void checkForChangesReportsWhatChangedSinceLastSeen() throws Exception {
		Path kept = Files.writeString(dir.resolve("kept.txt"), "1");
		Path gone = Files.writeString(dir.resolve("gone.txt"), "1");
		// Stopped right after starting, so the later changes can only be found through
		// checkForChanges.
		monitor = DirectoryMonitor.start(dir.toFile(), true, this::record);
		monitor.stop();
		Files.writeString(dir.resolve("new.txt"), "1");
		// Moving the time back a minute changes the modification time without rewriting the file.
		kept.toFile().setLastModified(kept.toFile().lastModified() - 60_000);
		Files.delete(gone);
		monitor.checkForChanges();
		assertEquals(3, events.size(), events.toString());
		assertTrue(events.containsAll(java.util.List.of("CREATED new.txt", "MODIFIED kept.txt", "DELETED gone.txt")));
		events.clear();
		// A second check finds nothing, showing that the first check updated the stored state.
		monitor.checkForChanges();
		assertTrue(events.isEmpty(), events.toString());
	}

	@Test
	void stopEndsAllWatching() throws Exception {
		Files.createDirectory(dir.resolve("sub"));
		monitor = DirectoryMonitor.startRecursive(dir.toFile(), false, DirectoryMonitor.MAX_DEPTH, this::record);
		monitor.stop();
		Files.writeString(dir.resolve("after.txt"), "x");
		Files.writeString(dir.resolve("sub/after.txt"), "x");
		// One second with no event shows that watching has ended for both the root and the
		// subfolder.
		assertNull(events.poll(1, TimeUnit.SECONDS));
		// Watcher threads may end some time after stop, so their names are checked up to 50 times,
		// 100 ms apart, before the final check.
		for (int i = 0; i < 50 && Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getName().startsWith("directory-monitor-")); i++) {
			Thread.sleep(100);
		}
		assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("directory-monitor-")));
	}

	private void record(TYPE type, Path path) {
		// Relative paths keep the expected strings independent of where the temporary folder lies.
		events.add(type + " " + dir.relativize(path).toString());
	}

	private void awaitEvent(String expected) throws InterruptedException {
		// Each poll waits only for the time left before the ten-second deadline, and events that
		// do not match are discarded.
		long end = System.currentTimeMillis() + 10_000;
		while (System.currentTimeMillis() < end) {
			String event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			if (expected.equals(event)) {
				return;
			}
		}
		throw new AssertionError("no event " + expected + " in time");
	}
}
