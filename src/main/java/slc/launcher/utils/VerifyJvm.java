/*
 * Checks that a JVM can run the launcher, unless noVerify is set. The running JVM is checked only
 * through HostUtils.is64Bit. An external JVM is run with "-version", and its combined, lower-cased
 * output must contain "64-bit" and report a major version of at least 11. Each failure throws
 * SlcLauncherException with INVALID_SYSTEM_STATE.
 */
package slc.launcher.utils;

import com.pelnelio.java.utils.HostUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import slc.launcher.context.SlcCliContext;

public final class VerifyJvm {

  /**
   * Group 3 holds the major number: "openjdk 17.0.2" and "version \"17\"" give 17, while
   * "version \"1.8.0\"" gives 1, so Java 8 fails the minimum check.
   */
  private static final String JVM_VERSION_REGEX =
      "(version|openjdk)\\s*\"?\\s*(([0-9]+)(\\.[0-9]+)*)";
  private static final int MAJOR_VERSION_GROUP = 3;

  private VerifyJvm() {}

  public static void verifyJvm(SlcCliContext context, String jvmLoc, boolean isExternal) {
    if (context.args().noVerify) {
      return;
    }

    if (isExternal) {
      verifyExternalJvm(context, jvmLoc);
    } else {
      if (!HostUtils.is64Bit()) {
        throw new SlcLauncherException(
            "Current JVM is 32 bit. Slc requires a 64 bit JVM. Please use a "
                + "different JVM or specify one using the '--java-location' arguement",
            SlcExitCodes.INVALID_SYSTEM_STATE);
      }
    }
  }

  private static void verifyExternalJvm(SlcCliContext context, String jvmLoc) {
    try {
      ExecutionUtils.ExecutionResults results =
          ExecutionUtils.launchSlcProcess(context, false, true, List.of(jvmLoc, "-version"));
      // Both streams are joined because "java -version" usually writes to stderr. Lower-casing
      // lets "64-Bit" or "OpenJDK" match the lower-case patterns.
      String output =
          results.output.toLowerCase(Locale.getDefault())
              + results.error.toLowerCase(Locale.getDefault());

      // Bitness is checked first, so a 32-bit JVM that is also too old reports the bitness error.
      verifyExternalJvmBitness(context, jvmLoc, output);
      verifyExternalJvmVersion(context, jvmLoc, output);
    } catch (IOException e) {
      throw new SlcLauncherException(
          "Failed to verify JVM at " + jvmLoc, SlcExitCodes.INVALID_SYSTEM_STATE);
    }
  }

  private static void verifyExternalJvmVersion(
      SlcCliContext context, String jvmLoc, String output) {
    Matcher matcher = Pattern.compile(JVM_VERSION_REGEX).matcher(output);
    // find() takes the first match. For "openjdk version \"17.0.2\"", the word "openjdk" fails
    // because "version" follows it, not a digit, so the match starts at "version" and gives 17.
    if (!matcher.find()) {
      throw new SlcLauncherException(
          "Failed to extract Java version from " + jvmLoc, SlcExitCodes.INVALID_SYSTEM_STATE);
    }

    String versionString = matcher.group(MAJOR_VERSION_GROUP);
    int jvmMajorVersion = Integer.parseInt(versionString);
    // Java 11 itself passes; only lower majors are rejected.
    if (jvmMajorVersion < 11) {
      throw new SlcLauncherException(
          "JVM version is too low. SLC requires a minimum of Java 11 for " + jvmLoc,
          SlcExitCodes.INVALID_SYSTEM_STATE);
    }
  }

  private static void verifyExternalJvmBitness(
      SlcCliContext context, String jvmLoc, String output) {
    if (!output.contains("64-bit")) {
      throw new SlcLauncherException(
          "Selected JVM at '" + jvmLoc + "' is not 64 bit. Slc requires a 64 bit JVM.",
          SlcExitCodes.INVALID_SYSTEM_STATE);
    }
  }
}
