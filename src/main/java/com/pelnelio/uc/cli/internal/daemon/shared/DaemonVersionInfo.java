package com.pelnelio.uc.cli.internal.daemon.shared;

import com.pelnelio.java.utils.FileUtils;
import com.pelnelio.java.utils.log.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Loads the information necessary to validate the data folder version match.
 */
public class DaemonVersionInfo {

	/**
	 * SAME needs an exact key and value match; BROKEN means the other file was empty or could not
	 * be read.
	 */
	public static enum VersionComparison {
		SAME,
		DIFFERENT,
		BROKEN;
	}

	private final Map<String, String> versionInfo;

	/**
	 * Load version info from a file at the given location.
	 *
	 * @param versionFile the version file to load
	 * @return a DaemonVersionInfo or null if the version file is empty or cannot be read.
	 * @throws IllegalArgumentException if the version file does not exist.
	 */
	public static DaemonVersionInfo create(Path versionFile) {
		Map<String, String> versionData = loadFromFile(versionFile);
		// An empty file counts as unusable, so strictVersionCompare reports BROKEN rather than
		// DIFFERENT for it.
		if (versionData == null || versionData.isEmpty()) {
			return null;
		}
		return new DaemonVersionInfo(versionData);
	}

	protected DaemonVersionInfo(Map<String, String> theVersionInfo) {
		versionInfo = theVersionInfo;
	}

	/**
	 * Create a version info map from a version file that exists.
	 *
	 * @param versionFile the location of the version file
	 * @return a map derived from the version file, or null if it cannot be read.
	 *
	 * @throws IllegalArgumentException if the version file does not exist.
	 */
	private static Map<String, String> loadFromFile(Path versionFile) {

		// A missing file throws instead of returning null, so strictVersionCompare passes this
		// exception up rather than returning BROKEN.
		if (!Files.exists(versionFile)) {
			throw new IllegalArgumentException("Version file: " + versionFile + " does not exist -- cannot compare.");
		}

		Map<?, ?> versionPlugins;
		try {
			versionPlugins = FileUtils.readProperties(versionFile.toFile());
		} catch (IOException e) {
			Log.warning("Issue comparing a version file: " + versionFile);
			return null;
		}

		return convertMap(versionPlugins);
	}

	/**
	 * Convert a map appropriately.
	 *
	 * @param map map to convert
	 * @return a map with strings as values and keys.
	 */
	protected static Map<String, String> convertMap(Map<?, ?> map) {
		// Keys and values are turned into strings with toString; two keys with the same string
		// form make toMap throw IllegalStateException.
		return map.entrySet().stream()
			.collect(Collectors.toMap(e -> e.getKey().toString(), e -> e.getValue().toString()));

	}

	public String versionContent() {
		// Sorting by key gives output that does not depend on map order, e.g. {b=2, a=1} becomes
		// "a=1", a line separator, then "b=2".
		return versionInfo.entrySet().stream()
			.sorted((e1, e2) -> e1.getKey().compareTo(e2.getKey()))
			.map(e -> e.getKey() + "=" + e.getValue())
			.collect(Collectors.joining(System.lineSeparator()));
	}

	/**
	 * Compare this version for exact match to another version.
	 *
	 * @param versionFile the other version file to compare against.
	 * @return SAME only if this version info matches the other one;
	 *         BROKEN if the other version info cannot be loaded;
	 *         DIFFERENT otherwise.
	 */
	public VersionComparison strictVersionCompare(Path versionFile) {

		DaemonVersionInfo theirInfo = create(versionFile);
		if (theirInfo == null) {
			return VersionComparison.BROKEN;
		}

		// Map equality ignores entry order but needs the same key set and equal values.
		return versionInfo.equals(theirInfo.versionInfo) ?
			VersionComparison.SAME :
			VersionComparison.DIFFERENT;
	}
}
