package com.pelnelio.java.utils.files.monitor;

import java.nio.file.Path;

/**
 * Receives the file events of a DirectoryMonitor.
 */
@FunctionalInterface
public interface IDirectoryNotifier {
	enum TYPE {
		CREATED, MODIFIED, DELETED
	}

	void fileEvent(TYPE type, Path path);
}
