package com.pelnelio.uc.cli.internal.daemon.shared;

import java.nio.file.Path;
import java.util.Optional;

/**
 * Utility class to collect the data and files status of a data
 * directory.
 */
public final class DataDirectoryStatus implements IDataDirectory {

	/**
	 * May be null, which is why sharedData() wraps it in an Optional.
	 */
	private final SlcDaemonSharedData sharedData;
	private final RunningFileRead runningFileStatus;
	private final Path dataDirectory;

	DataDirectoryStatus(SlcDaemonSharedData sharedDataArg, RunningFileRead readStatus, Path theDataDirectory) {
		sharedData = sharedDataArg;
		runningFileStatus = readStatus;
		dataDirectory = theDataDirectory;
	}

	/**
	 * @return the shared daemon data information or empty if unavailable.
	 */
	public Optional<SlcDaemonSharedData> sharedData() {
		return Optional.ofNullable(sharedData);
	}

	/**
	 * Returned as given, with no Optional or null wrapping.
	 */
	public RunningFileRead runningFileStatus() {
		return runningFileStatus;
	}

	@Override
	public Path dataFolder() {
		return dataDirectory;
	}
}
