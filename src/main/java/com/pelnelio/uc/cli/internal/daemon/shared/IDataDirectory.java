package com.pelnelio.uc.cli.internal.daemon.shared;

import java.nio.file.Path;

/**
 * Interface maintained by classes that know where and how to find a data
 * directory.
 */
public interface IDataDirectory {

	/**
	 *
	 * @return the typical version file name.
	 */
	default Path versionFile() {
		// The version, running and lock files all sit directly in dataFolder(), so implementers
		// only supply that folder.
		return dataFolder().resolve(".version");
	}

	/**
	 *
	 * @return the typical running file name.
	 */
	default Path runningFile() {
		return dataFolder().resolve(".running");
	}

	/**
	 *
	 * @return the typical lock file name.
	 */
	default Path lockFile() {
		return dataFolder().resolve(".lock");
	}

	/**
	 * @return the data folder path.
	 */
	Path dataFolder();
}
