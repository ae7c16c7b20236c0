/*
 * Parses, holds and orders version strings of the form major.minor.patch with an optional '-'
 * prerelease and '+' build. createIf splits the text on '-', then on '+', then on periods,
 * validating each piece and returning an error message instead of throwing, while create wraps it
 * and throws. compareTo orders by the three primary parts, then by prerelease. equals and hashCode
 * use the primary version and prerelease but not the build.
 */
package com.pelnelio.java.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

public class SdkSemanticVersion implements Comparable<SdkSemanticVersion> {
	/**
	 * Parses raw string as a version, if possible. See {@link #createIf(String)} for details.
	 *
	 * @param raw
	 * @return semantic version for the given string.
	 * @throws IllegalArgumentException if {@link #createIf(String)} fails.
	 */
	public static SdkSemanticVersion create(String raw) {
		// create delegates to createIf and turns its error message into the exception text.
		Result<SdkSemanticVersion, String> result = createIf(raw);
		if (result.isOK()) {
			return result.okValue();
		} else {
			throw new IllegalArgumentException(result.error());
		}
	}

	/**
	 * Parses a 'semantic versioning' like string to check if there is a match. Example: 1.2.3 is valid, but 0.0 is not. There must be exactly
	 * major.minor.patch, optionally followed by a '-' and a period separated prerelease, and optionally by a '+' and a period separated build. Every part
	 * must be alphanumeric and must not have leading zeros.
	 *
	 * @param raw
	 * @return a {@link Result} holding the valid object or an error message
	 */
	public static Result<SdkSemanticVersion, String> createIf(String raw) {
		// Special path for 0.0.0, the unversioned value.
		if ("0.0.0".equals(raw)) {
			return Result.ok(UNVERSIONED);
		}

		// Example: "1.2.3-alpha.1+b7" splits into "1.2.3" and "alpha.1+b7", while "1.2.3-a-b"
		// gives three pieces and fails here, so a hyphen cannot appear inside a prerelease or
		// build.
		List<String> splitByPre = TextUtils.splitByCharacterToList(raw, PRERELEASE_SPLITTER);
		if (splitByPre.size() > 2) {
			return makeError(raw, "Only one '" + PRERELEASE_SPLITTER + "' may appear, and it must appear instead of the period for the " + "last"
				+ " version segment and be followed by other version-style segment");
		}

		String prerelease = null;
		String primary = null;
		String build = null;

		if (splitByPre.size() == 1) {
			String possiblePrimary = splitByPre.get(0);
			// Without a '-', a '+' separates primary from build, e.g. "1.2.3+b7" gives primary
			// "1.2.3" and build "b7"; two '+' signs fail.
			List<String> parts = TextUtils.splitByCharacterToList(possiblePrimary, BUILD_SPLITTER);
			if (parts.size() == 1 || TextUtils.isEmpty(possiblePrimary)) {
				primary = possiblePrimary; // null stays the same
			} else if (parts.size() == 2) {
				primary = parts.get(0);
				build = parts.get(1);
			} else {
				return makeError(raw, "Only one '" + BUILD_SPLITTER + "' may appear, and it must appear towards the end");
			}
		} else if (splitByPre.size() == 2) {
			primary = splitByPre.get(0);
			// A '+' is only allowed after the prerelease part
			if (primary.contains("+")) {
				// Rejects text like "1.2.3+b7-rc", where the '-' after the build would otherwise
				// leave the build inside the primary part.
				return makeError(raw, "Only one '" + BUILD_SPLITTER + "' may appear, and it must appear towards the end");
			}
			String secondary = splitByPre.get(1);
			List<String> parts = TextUtils.splitByCharacterToList(secondary, BUILD_SPLITTER);
			if (parts.size() == 1 || TextUtils.isEmpty(secondary)) {
				prerelease = secondary; // null stays the same
			} else if (parts.size() == 2) {
				prerelease = parts.get(0);
				build = parts.get(1);
			} else {
				return makeError(raw, "Only one '" + BUILD_SPLITTER + "' may appear, and it must appear towards the end");
			}

		}

		assert primary != null : "No matter which flow was used, primary version must have been set by" + " now or returned an error if unavailable.";
		// A leading period means an empty first segment, as in "1.2.3-.a", and gets its own
		// message before the general empty-part check.
		if (primary.startsWith(".") || (prerelease != null && prerelease.startsWith(".")) || (build != null && build.startsWith("."))) {
			return makeError(raw, ERROR_NOT_START_PERIOD);
		}
		// An empty prerelease or build section, as left by a '-' or '+' with nothing after it, is
		// rejected.
		if ("".equals(prerelease) || "".equals(build)) {
			return makeError(raw, "A subdivided '" + PRERELEASE_SPLITTER + "' or '" + BUILD_SPLITTER + "' section contained no data");
		}

		List<String> primaryPartitions = TextUtils.splitByCharacterToList(primary, PART_SPLITTER);
		if (primaryPartitions.size() != 3) {
			return makeError(raw, "must have at least majour.minor.patch versions");
		}
		// Primary, prerelease and build parts all go through the same checks, so each must be
		// non-empty alphanumeric text.
		List<String> parts = new ArrayList<>();
		parts.addAll(primaryPartitions);
		parts.addAll(partSplit(prerelease));
		parts.addAll(partSplit(build));
		for (String part : parts) {
			if ("".equals(part)) {
				return makeError(raw, "Missing alphanumeric specifier after period");
			}
			// A lone "0" passes, but "01" or "007" fails.
			if (part.length() > 1 && part.startsWith("0")) {
				return makeError(raw, "cannot have leading zeros for any version part");
			}
			if (!ALPHANUMERIC.matcher(part).matches()) {
				return Result.err("Invalid Sdk Semantic Version: '" + part + "' is not alphanumeric");
			}
		}
		return Result.ok(new SdkSemanticVersion(primary, prerelease, build));
	}

	public static SdkSemanticVersion unversioned() {
		return UNVERSIONED;
	}

	/**
	 * build only shows up in fullVersion and toString; compareTo, equals and hashCode ignore it.
	 */
	private final String primaryVersion, prerelease, build;

	private SdkSemanticVersion(String primaryVersion, String pre, String build) {
		this.primaryVersion = primaryVersion;
		this.prerelease = pre;
		this.build = build;
	}

	private static List<String> partSplit(String part) {
		if (part == null) {
			return Collections.emptyList();
		}
		return TextUtils.splitByCharacterToList(part, PART_SPLITTER);
	}

	private static Result<SdkSemanticVersion, String> makeError(String badVersion, String post) {
		return Result.err("Version '" + badVersion + "' " + post);
	}
	public String fullVersion() {
		return primaryVersion + emptyIfNull(prerelease, "-") + emptyIfNull(build, "+");
	}
	public String primaryVersion() {
		return primaryVersion;
	}
	public Optional<String> prerelease() {
		return Optional.ofNullable(prerelease);
	}
	public Optional<String> build() {
		return Optional.ofNullable(build);
	}
	private static String emptyIfNull(String part, String prefix) {
		return part == null ? "" : prefix + part;
	}

	@Override
	public int compareTo(SdkSemanticVersion o) {
		List<String> ourVersions = TextUtils.splitByCharacterToList(primaryVersion, PART_SPLITTER);
		List<String> theirVersions = TextUtils.splitByCharacterToList(o.primaryVersion, PART_SPLITTER);

		assert ourVersions.size() == 3 && theirVersions.size() == 3 : ("Version objects created without exactly majour/minor/patch parts: " + ourVersions
			+ " - " + theirVersions);
		// Example: 1.10.0 against 1.9.0 compares 10 with 9 as integers, so it is larger, unlike
		// plain text order.
		int intermediateResult = partComparison(ourVersions, theirVersions);
		if (intermediateResult != 0) {
			return intermediateResult;
		}
		if (prerelease != null && o.prerelease != null) {
			List<String> ourPrerelease = TextUtils.splitByCharacterToList(prerelease, PART_SPLITTER);
			List<String> theirPrerelease = TextUtils.splitByCharacterToList(o.prerelease, PART_SPLITTER);
			// Example: "alpha.1" against "alpha" ties on the first part, then the longer list wins
			// by the size difference.
			return partComparison(ourPrerelease, theirPrerelease);
		}
		// If either is null, the one that is newer actually *lacks* a prerelease specifier
		if (prerelease == null && o.prerelease != null) {
			return 1;
		}
		if (o.prerelease == null && prerelease != null) {
			return -1;
		}
		// Neither has a prerelease, so they are equal even when builds differ.
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SdkSemanticVersion)) {
			return false;
		}
		SdkSemanticVersion other = (SdkSemanticVersion) o;
		// Versions that differ only in build, such as 1.2.3+a and 1.2.3+b, are equal, matching
		// compareTo returning 0 for them.
		return Objects.equals(primaryVersion, other.primaryVersion) && Objects.equals(prerelease, other.prerelease);
	}

	@Override
	public int hashCode() {
		return Objects.hash(primaryVersion, prerelease);
	}

	@Override
	public String toString() {
		return fullVersion();
	}

	private static int partComparison(List<String> ourVersions, List<String> theirVersions) {
		for (int i = 0; i < Math.min(ourVersions.size(), theirVersions.size()); i++) {
			String our = ourVersions.get(i), their = theirVersions.get(i);
			Integer ourInt = intOrNull(our), theirInt = intOrNull(their);
			int result = comparePart(our, their, ourInt, theirInt);
			if (result != 0) {
				return result;
			}
		}
		// When all shared parts tie, this returns the raw size difference, not just -1, 0 or 1.
		return ourVersions.size() - theirVersions.size();
	}

	/**
	 * A numeric part ranks below a non-numeric one, so "1" sorts before "alpha"; two non-numeric
	 * parts compare as plain, case-sensitive strings.
	 */
	private static int comparePart(String our, String their, Integer ourInt, Integer theirInt) {
		if (ourInt != null && theirInt != null) {
			return ourInt.compareTo(theirInt);
		} else if (ourInt == null && theirInt == null) {
			return our.compareTo(their);
		} else if (ourInt != null) {
			return -1;
		} else {
			return 1;
		}
	}

	/**
	 * Digit strings beyond the int range, such as "3000000000", fail to parse here and are then
	 * compared as text.
	 */
	private static Integer intOrNull(String who) {
		try {
			return Integer.parseInt(who);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * createIf returns this same instance for exactly "0.0.0", skipping all validation.
	 */
	private static final SdkSemanticVersion UNVERSIONED = new SdkSemanticVersion("0.0.0", null, null);
	private static final char PART_SPLITTER = '.';
	private static final char PRERELEASE_SPLITTER = '-';
	private static final char BUILD_SPLITTER = '+';
	private static final Pattern ALPHANUMERIC = Pattern.compile("[A-Za-z0-9]+");
	private static final String ERROR_NOT_START_PERIOD = "version identifiers cannot start with a period";
}
