package com.pelnelio.uc.cli.internal.daemon.shared;

import com.pelnelio.java.utils.HostUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Interface daemons implement for general service naming and
 * operational folders.
 *
 * This interface can be specialized for role specific information.
 */
public interface ISlcDaemon {

	String daemonName();

	/**
	 * @return the owner-level location for data folders.
	 */
	default public Path location() {
		return location(HostUtils.userHomeFile().toPath());
	}

	/**
	 * @param rootDir is the top level directory.
	 * @return the owner-level location for data folders.
	 */
	default public Path location(Path rootDir) {
		// For example, a home of /home/u gives /home/u/.uc/cli.
		return rootDir.resolve(".uc/cli");
	}

	/**
	 *
	 * @return the recommended location for a new run
	 * @throws IOException if it cannot detect any folder name.
	 */
	default public Path newFolder() throws IOException {
		return newFolder(location());
	}

	/**
	 * Recommend a folder for new daemon information.
	 *
	 * @param destination is the parent folder where the data directory would be.
	 * @return the recommended folder name to create.
	 * @throws IOException if a proper directory or folder structure could not be found.
	 */
	public default Path newFolder(Path destination) throws IOException {
		String fileName = newFolderName(destination);
		return destination.resolve(fileName);
	}

	/**
	 * Recommend a folder name for a new daemon.
	 *
	 * @param destination is the parent directory where the data folder would be.
	 * @return the folder name to create.
	 * @throws IOException when there is a problem with file system creation.
	 */
	public default String newFolderName(Path destination) throws IOException {
		// Only an existing regular file is rejected; a destination that does not exist yet passes
		// and gets the first candidate name.
		if (Files.isRegularFile(destination)) {
			throw new IllegalArgumentException("Expecting a directory path but got a file: " + destination);
		}
		String rawFoldername = folderName();
		String calculatedFoldername = rawFoldername;

		Path originalDest = destination.resolve(rawFoldername);
		Path expectedDest = originalDest;

		int counter = 0;
		boolean foundPlace = false;
		// Tries folderName() first, then the name with _0, _1 and so on. If mainstudio_pdata and
		// mainstudio_pdata_0 both exist, the result is mainstudio_pdata_1. The name is only
		// checked, not created.
		do {
			if (!Files.exists(expectedDest)) {
				foundPlace = true;
			} else {
				calculatedFoldername = rawFoldername + "_" + counter;
				expectedDest = destination.resolve(calculatedFoldername);
				counter++;
			}
		} while (!foundPlace);

		return calculatedFoldername;
	}

	/**
	 * @return the typical name of the folder for this daemon.
	 */
	default String folderName() {
		// For example, "mainstudio" becomes "mainstudio_pdata".
		return daemonName() + "_pdata";
	}
}
