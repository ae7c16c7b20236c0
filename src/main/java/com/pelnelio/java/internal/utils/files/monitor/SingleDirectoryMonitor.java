package com.pelnelio.java.internal.utils.files.monitor;

import com.pelnelio.java.utils.files.monitor.IDirectoryNotifier;
import com.pelnelio.java.utils.files.monitor.IDirectoryNotifier.TYPE;
import com.pelnelio.java.utils.thread.PelnelioThreadFactory;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Watches the entries of one directory on its own daemon thread and reports them to a callback.
 */
public final class SingleDirectoryMonitor {

	private SingleDirectoryMonitor() {
	}

	/**
	 * @param dir           the directory to watch
	 * @param callback      receives the events, with absolute paths of the entries
	 * @param checkModified keep the entries' modification times for checkForChanges
	 * @param isNew         the directory was just created: its present entries are reported as created
	 * @param recursive     report events about subdirectories too
	 * @return the handle of the running monitor
	 * @throws IOException if the directory cannot be watched or listed
	 */
	public static DirectoryMonitorHandle create(Path dir, IDirectoryNotifier callback, boolean checkModified,
			boolean isNew, boolean recursive) throws IOException {
		DirectoryMonitorHandle handle = new DirectoryMonitorHandle(dir, callback, checkModified, recursive);
		handle.start(isNew);
		return handle;
	}

	/**
	 * A running monitor of one directory. It ends by itself when the directory goes away.
	 */
	public static final class DirectoryMonitorHandle {
		private final Path dir;
		private final IDirectoryNotifier callback;
		private final boolean checkModified;
		private final boolean recursive;
		private final WatchService watcher;
		private final Map<Path, Long> modified = new HashMap<>();
		private final Set<Path> subdirectories = new HashSet<>();

		private DirectoryMonitorHandle(Path dir, IDirectoryNotifier callback, boolean checkModified, boolean recursive)
				throws IOException {
			this.dir = dir;
			this.callback = callback;
			this.checkModified = checkModified;
			this.recursive = recursive;
			this.watcher = dir.getFileSystem().newWatchService();
			dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
					StandardWatchEventKinds.ENTRY_DELETE);
		}

		private void start(boolean isNew) throws IOException {
			Path[] present = list();
			synchronized (this) {
				for (Path entry : present) {
					track(entry);
				}
			}
			// A new directory's present entries are reported from the monitor's own thread, so the
			// callback is not re-entered while its caller is still creating this monitor.
			PelnelioThreadFactory.withName("directory-monitor-" + dir.getFileName()).setDaemon(true).create()
					.newThread(() -> {
						if (isNew) {
							synchronized (this) {
								for (Path entry : present) {
									report(TYPE.CREATED, entry);
								}
							}
						}
						watch();
					}).start();
		}

		private void watch() {
			try {
				while (true) {
					WatchKey key = watcher.take();
					for (WatchEvent<?> event : key.pollEvents()) {
						if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
							checkForChanges();
							continue;
						}
						Path entry = dir.resolve((Path) event.context());
						TYPE type = event.kind() == StandardWatchEventKinds.ENTRY_CREATE ? TYPE.CREATED
								: event.kind() == StandardWatchEventKinds.ENTRY_DELETE ? TYPE.DELETED : TYPE.MODIFIED;
						synchronized (this) {
							update(type, entry);
						}
					}
					if (!key.reset()) {
						// the directory itself is gone
						stop();
						return;
					}
				}
			} catch (InterruptedException | ClosedWatchServiceException e) {
				// stopped
			}
		}

		private void update(TYPE type, Path entry) {
			if (type == TYPE.DELETED) {
				modified.remove(entry);
				if (subdirectories.remove(entry) && !recursive) {
					return;
				}
			} else {
				track(entry);
			}
			report(type, entry);
		}

		/** Records a present entry: whether it is a directory, and its modification time. */
		private void track(Path entry) {
			if (Files.isDirectory(entry)) {
				subdirectories.add(entry);
			}
			if (checkModified) {
				modified.put(entry, lastModified(entry));
			}
		}

		private void report(TYPE type, Path entry) {
			if (recursive || !subdirectories.contains(entry)) {
				callback.fileEvent(type, entry);
			}
		}

		/**
		 * With checkModified, reports the entries created, modified or deleted since they were last
		 * seen.
		 */
		public synchronized void checkForChanges() {
			if (!checkModified) {
				return;
			}
			Set<Path> gone = new HashSet<>(modified.keySet());
			try {
				for (Path entry : list()) {
					gone.remove(entry);
					Long before = modified.get(entry);
					if (before == null) {
						update(TYPE.CREATED, entry);
					} else if (before != lastModified(entry)) {
						update(TYPE.MODIFIED, entry);
					}
				}
			} catch (IOException e) {
				// the directory is gone: everything in it is deleted
			}
			gone.forEach(entry -> update(TYPE.DELETED, entry));
		}

		public void stop() {
			try {
				watcher.close();
			} catch (IOException e) {
				// nothing left to release
			}
		}

		private Path[] list() throws IOException {
			try (Stream<Path> entries = Files.list(dir)) {
				return entries.toArray(Path[]::new);
			}
		}

		private static long lastModified(Path entry) {
			return entry.toFile().lastModified();
		}
	}
}
