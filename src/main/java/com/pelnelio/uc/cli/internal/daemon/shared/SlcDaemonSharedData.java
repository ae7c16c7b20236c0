package com.pelnelio.uc.cli.internal.daemon.shared;

import java.nio.file.Path;

/**
 * Daemon specific shared data for per-instance communication
 */
public final class SlcDaemonSharedData implements IDataDirectory {

	/**
	 * All fields are final and set once in the constructor.
	 */
	private final int portNumber;
	private final long processId;
	private final boolean runningFileFilled;
	private final Path dataDir;

	/**
	 * The data directory comes before the running-file flag here, which differs from the field
	 * order.
	 */
	public SlcDaemonSharedData(int portNumberArg, long processIdArg, Path dataDirArg, boolean runningFileArg) {
		portNumber = portNumberArg;
		processId = processIdArg;
		dataDir = dataDirArg;
		runningFileFilled = runningFileArg;
	}

	public int portNumber() {
		return portNumber;
	}

	public long processId() {
		return processId;
	}

	@Override
	public Path dataFolder() {
		return dataDir;
	}

	/**
	 * @return true only if the running file was actually created in the original instance.
	 */
	public boolean runningFileFilled() {
		return runningFileFilled;
	}

	@Override
	public String toString() {
		// For example, "data directory at /d: pn=8080 pid=42 create=true".
		return "data directory at " + dataDir + ": pn=" + portNumber + " pid=" + processId + " create=" + runningFileFilled;
	}

}
