package com.pelnelio.java.utils;

import com.pelnelio.java.utils.log.Log;
import com.pelnelio.java.utils.variables.EnvironmentVariableUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/**
 * Utility to get OS Related Details and some many actions
 */
public class OSUtils {

	/**
	 * Bit width of the operating system architecture.
	 */
	public enum BitSize {
		/**
		 * 32-bit flavor
		 */
		S_32(32),
		/**
		 * 64-bit flavor
		 */
		S_64(64);
		private final int bits;

		BitSize(int b) {
			bits = b;
		}

		/**
		 * @return the numerical value
		 */
		public int bits() {
			return bits;
		}
	}

	/**
	 * Get the bit-architecture of the current running OS.
	 *
	 * @return A known {@link BitSize}
	 */
	public static BitSize osArchitectureBitSize() {
		return BIT_SIZE;
	}

	/**
	 * Only presence matters. Any non-null value, even an empty one, makes Windows count as 64-bit
	 * in computeBitSize.
	 */
	private static String is64Windows = EnvironmentVariableUtils.getValue("ProgramFiles(x86)"); //$NON-NLS-1$
	private static Properties systemProperties = System.getProperties();
	
	private static final List<String> arch32 = Arrays.asList("x86", "x86_32", "i386", "ppc", "sparc");
	/**
	 * Mac OS X always counts as 64-bit. On other non-Windows systems any os.arch not listed in
	 * arch32 also counts as 64-bit, so "amd64" or "aarch64" give S_64 and "i386" gives S_32.
	 */
	private static OSUtils.BitSize computeBitSize() {
		String osName = systemProperties.getProperty("os.name");
		assert osName != null : "System 'os.name' property is not set";
		if (osName.contains("Mac OS X")) {
			// no need for further checks
			return OSUtils.BitSize.S_64;
		}
		if (osName.contains("Windows")) {
			return is64Windows != null ? OSUtils.BitSize.S_64 : OSUtils.BitSize.S_32;
		} else {
			String arch = systemProperties.getProperty("os.arch");
			assert arch != null : "System 'os.arch' property is not set";
			return arch32.contains(arch) ? OSUtils.BitSize.S_32 : OSUtils.BitSize.S_64;
		}
	}

	public static void test_setIs64Windows(String environmentVariable) {
		Log.info("OSUtils: Environment Variable 'ProgramFiles(x86)'  explicitly set. If this is occurring outside of a test method this is a BIG issue."); //$NON-NLS-1$
		is64Windows = environmentVariable;
	}

	public static void test_setSystemProperties(Properties alternative) {
		Log.info("OSUtils: Not using System Properties.  If this is occurring outside of a test method this is a BIG issue."); //$NON-NLS-1$
		systemProperties = alternative;
	}

	/**
	 * The two test setters above never touch BIT_SIZE. Call this after them, or
	 * osArchitectureBitSize keeps the value computed at class load.
	 */
	public static void test_recomputeBitSize() {
		BIT_SIZE = computeBitSize();
	}

	/**
	 * This must stay below is64Windows, systemProperties and arch32. Static fields initialize in
	 * textual order, so if this ran first, computeBitSize would see those fields as null.
	 */
	private static BitSize BIT_SIZE = computeBitSize();


	/**
	 * Tells you if the process is running on your machine. Every call starts a new OS process to do the check. If the operating system reuses PIDs, a
	 * different process with the same ID may be reported as running.
	 *
	 * @param processId
	 * @return {@code true} if this process ID is currently running. Will return {@code false} if the input is pid 0 or the check fails
	 */
	public static boolean isProcessRunning(long processId) {
		if (HostUtils.isWindows()) {
			String CMD = "tasklist /FI";
			String ARG = "\"PID eq " + processId + "\"";

			try {
				Process process = Runtime.getRuntime().exec(new String[]{"cmd", "/c", CMD + " " + ARG});
				try (BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					String line = null;
					while ((line = stdout.readLine()) != null) {
						// The spaces on both sides stop a partial match, so searching for pid 12 does
						// not hit a row listing 1234. Pid 0 is not rejected on this branch.
						if (line.contains(" " + processId + " ")) {
							return true;
						}
					}
					return false;
				}
			} catch (Exception ex) {
				// Any failure here, including a missing tasklist command, reports the process as
				// not running.
				return false;
			}
		} else {
			if (processId == 0) {
				return false;
			}
			/*
			 * POSIX (macOS as well): "kill -0" sends no signal, it only checks whether the process exists and may be signalled by the caller. A process
			 * the caller is not allowed to signal is reported as not running.
			 */
			String CMD = "/bin/kill";
			String ARG = "-0 " + processId;
			try {
				// This single command string is split on whitespace into /bin/kill, -0 and the
				// pid.
				Process process = Runtime.getRuntime().exec(CMD + " " + ARG);
				int retValue = process.waitFor();
				return retValue == 0;
			} catch (IOException ioe) {
				return false;
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller can still see it after this returns
				// false.
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	/**
	 * NOP on Windows. On other platforms, files with one of some common executable extensions get the owner, group and others execute flags added.
	 *
	 * @param f
	 */
	public static void setExecutableFlagsIfNeeded(File f) {
		if (f == null) {
			return;
		}

		if (HostUtils.isWindows()) {
			return;
		} else {
			final String[] executables = new String[]{".sh", ".run", ".osx", ".out", ".ksh", ".csh", ".bsh", ".bin", ".app", ".action"};
			PosixFilePermission[] permissions = new PosixFilePermission[]{PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.OTHERS_EXECUTE,
				PosixFilePermission.OWNER_EXECUTE};

			String n = f.getName();
			boolean needsToHaveFlagSet = false;
			for (String suffix : executables) {
				// The match ignores case, so "RUN.SH" matches ".sh".
				if (n.toLowerCase(Locale.ROOT).endsWith(suffix.toLowerCase(Locale.ROOT))) {
					needsToHaveFlagSet = true;
					break;
				}
			}

			if (!needsToHaveFlagSet) {
				// early bail out
				return;
			}

			try {
				// The current bits are read first so that adding the execute flags keeps every
				// existing permission. Filesystems without POSIX attributes throw here, which ends
				// in the warning below.
				Set<PosixFilePermission> set = Files.getPosixFilePermissions(f.toPath());
				for (PosixFilePermission p : permissions) {
					if (!set.contains(p)) {
						set.add(p);
					}
				}
				Files.setPosixFilePermissions(f.toPath(), set);
			} catch (Throwable ex) {
				Log.warning("Could not set executable flag: " + f.getAbsolutePath());
			}
		}
	}
}
