package com.pelnelio.java.utils.files.monitor;

import com.pelnelio.java.internal.utils.files.monitor.SingleDirectoryMonitor;
import com.pelnelio.java.internal.utils.files.monitor.SingleDirectoryMonitor.DirectoryMonitorHandle;
import com.pelnelio.java.utils.files.monitor.IDirectoryNotifier.TYPE;
import com.pelnelio.java.utils.log.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Starts a file monitor that listens for new files and changed files. You must call {@link #stop()} to free up resources. When you instantiate
 * this class, the monitor starts automatically.
 * <p>
 * You can optionally call {@link #checkForChanges()} on a regular basis to verify that the file system is coherent.
 * <p>
 * Each directory up to the configured depth gets its own monitor; directories created later are picked up as they appear.
 *
 */
public final class DirectoryMonitor {
	/**
	 * Do not check subdirectories or subdirectory changes
	 */
	public static final int NON_RECURSIVE = 0;
	/**
	 * Do not limit recursion
	 */
	public static final int MAX_DEPTH = Integer.MAX_VALUE;
	
	/**
	 * Starts monitoring changes to the top-level files in the folder.
	 * This method does <b>not</b> check subdirectories for changes.
	 * 
	 * @param topDir
	 *            the directory holding the files
	 * @param checkModified
	 *            passed on to each directory monitor to enable checking by modification date
	 * @param callback
	 *            a callback object that receives file events
	 * @return a file monitor handle. Call stop() to release resources associated with the monitor.
	 * @throws IOException if the directory cannot be walked
	 * @see #stop()
	 * @see #startRecursive(File, boolean, int, IDirectoryNotifier)
	 * @see #checkForChanges()
	 */
	public static DirectoryMonitor start(File topDir, final boolean checkModified, final IDirectoryNotifier callback) throws IOException {
		return startRecursive(topDir, checkModified, NON_RECURSIVE, callback);
	}
	
	/**
	 * Starts monitoring changes to the top-level files in the folder as well as changes to sub-folders
	 * up to the given depth.
	 * 
	 * @param topDir
	 *            the directory holding the files
	 * @param checkModified
	 *            passed on to each directory monitor to enable checking by modification date
	 * @param maxDepth
	 *            the maximum depth to follow (set to {@link #MAX_DEPTH} for unlimited
	 * @param callback
	 *            a callback object that receives file events
	 * @return a file monitor handle. Call stop() to release resources associated with the monitor.
	 * @throws IOException if the directory cannot be walked
	 * @see #stop()
	 * @see #start(File, boolean, IDirectoryNotifier)
	 * @see #checkForChanges()
	 */
	public static DirectoryMonitor startRecursive(File topDir, final boolean checkModified, final int maxDepth, final IDirectoryNotifier callback)
					throws  IOException {
		// The absolute path matters because newMonitor measures depth by subtracting this path's
		// name count from each directory's name count.
		final Path topPath = FileSystems.getDefault().getPath(topDir.getAbsolutePath());
		return new DirectoryMonitor(topPath, checkModified, maxDepth, callback);
	}
	
	/**
	 * If checkModified was enabled then this method can be called to act and fire events based on the
	 * last modification date
	 */
	public void checkForChanges() {
		// Runs on the calling thread, one directory after another.
		monitors.values().forEach(SingleDirectoryMonitor.DirectoryMonitorHandle::checkForChanges);
	}
	
	/**
	 * Releases the file-change monitor.
	 */
	public void stop() {
		// Handles are stopped in parallel, so no stop order between directories can be relied on.
		monitors.values().parallelStream().forEach(SingleDirectoryMonitor.DirectoryMonitorHandle::stop);
	}
	
	private final Path topDir;
	private final IDirectoryNotifier notifier;
	private final boolean checkModified;
	private final int maxDepth;
	
	/**
	 * Concurrent map because fileEvent adds and removes entries when monitors report events, while
	 * checkForChanges and stop iterate it.
	 */
	private final Map<Path, DirectoryMonitorHandle> monitors;
	
	private DirectoryMonitor(final Path topDir, final boolean checkModified, final int maxDepth, final IDirectoryNotifier notifier) throws IOException {
		this.topDir = topDir;
		this.notifier = notifier;
		this.checkModified = checkModified;
		this.maxDepth = maxDepth;
		
		// Must run after the fields above are set, because newMonitor reads topDir, maxDepth and
		// checkModified.
		monitors = startup();
	}
	
	private Map<Path, DirectoryMonitorHandle> startup() throws IOException {
		// Only directories are matched, and depth 0 yields just topDir itself. The stream holds
		// open directory handles, so it must be closed. A directory whose monitor cannot be
		// created gets no entry, as in fileEvent.
		try (Stream<Path> fileStream = Files.find(topDir, maxDepth, (path, attr) -> attr.isDirectory())) {
			final Map<Path, DirectoryMonitorHandle> map = new ConcurrentHashMap<>();
			fileStream.forEach(p -> {
				final DirectoryMonitorHandle handle = newMonitor(p, false);
				if (handle != null) {
					map.put(p, handle);
				}
			});
			return map;
		}
	}
	
	/**
	 * Updates the monitor map before forwarding, then passes every event to the notifier,
	 * including events for directories.
	 */
	private void fileEvent(final TYPE type, final Path changedFile) {
		if (type == TYPE.DELETED) {
			// A deleted path loses its map entry here. The handle's stop method is not called.
			monitors.remove(changedFile);
		} else if (Files.isDirectory(changedFile)) {
			// Only CREATED events mark the monitor as new. If newMonitor returns null,
			// computeIfAbsent records no mapping, so the directory is tried again on its next
			// event.
			monitors.computeIfAbsent(changedFile, p -> newMonitor(p, type == TYPE.CREATED));
		}
		
		notifier.fileEvent(type, changedFile);
	}
	
	private DirectoryMonitorHandle newMonitor(final Path path, final boolean isNew) {
		// Depth is relative to topDir. For example, with topDir /a (1 name) and /a/b/c (3 names),
		// the depth is 2, so with maxDepth 1 no monitor is made.
		if ((path.getNameCount() - topDir.getNameCount()) > maxDepth) { return null; }
		try {
			// The last argument is true whenever any recursion is allowed. An IOException is
			// logged and yields a null handle instead of failing the caller.
			return SingleDirectoryMonitor.create(path, this::fileEvent, checkModified, isNew, maxDepth != NON_RECURSIVE);
		} catch (final IOException e) {
			Log.error(e);
			return null;
		}
	}
	
}
