/*
 * Pins the host helpers to a 64-bit Linux machine. The tests cover OS flags, executable and
 * library names, the library path variable, temporary and home locations, the OSUtils bit-size
 * logic under its test setters, process checks, executable flags and TemporaryFile cleanup. Tests
 * that change global state restore it in finally blocks, so later tests see the real system.
 */
package com.pelnelio.java.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Host facts as this Linux machine gives them.
 */
class HostTest {
	@TempDir
	Path dir;

	@Test
	void hostFlagsNamesAndLocations() {
		assertTrue(HostUtils.isLinux() && !HostUtils.isWindows() && !HostUtils.isOSX());
		assertTrue(HostUtils.is64Bit() && HostUtils.hostIs64Bit() && !HostUtils.is32Bit() && !HostUtils.hostIs32Bit());
		assertEquals("tool", HostUtils.createExecutableName("tool"));
		assertEquals("libusb.so", HostUtils.createSharedObjectName("usb"));
		assertEquals("usb.so", HostUtils.createSharedObjectName("usb", true));
		// On Linux the expected path joins the directory with only the second argument.
		assertEquals(new File("/apps/studio"), HostUtils.createExectuablePathForGUIApp(new File("/apps"), "studio", "Studio"));
		assertEquals("LD_LIBRARY_PATH", HostUtils.getLibraryPathVar());
		assertEquals(Path.of("/tmp"), HostUtils.getTemporaryPath());
		assertEquals(System.getProperty("user.name"), HostUtils.userName());

		String home = System.getProperty("user.home");
		// user.home points at the temporary directory so that the data location is created there,
		// and it is restored afterwards.
		System.setProperty("user.home", dir.toString());
		try {
			assertEquals(dir.toFile(), HostUtils.userHomeFile());
			assertEquals(dir.resolve(".config/SimplicityStudio/5"), HostUtils.getUserAppDataLocation());
			// The location is expected to be created, not only named.
			assertTrue(Files.isDirectory(dir.resolve(".config/SimplicityStudio/5")));
		} finally {
			System.setProperty("user.home", home);
		}
	}

	@Test
	void bitSizeFollowsTheTestSetters() {
		assertEquals(OSUtils.BitSize.S_64, OSUtils.osArchitectureBitSize());
		Properties windows = new Properties();
		windows.setProperty("os.name", "Windows 10");
		try {
			OSUtils.test_setSystemProperties(windows);
			// With a Windows name and no 64-bit marker the size is 32, and a Program Files (x86)
			// value makes it 64. Each change takes effect only after test_recomputeBitSize.
			OSUtils.test_setIs64Windows(null);
			OSUtils.test_recomputeBitSize();
			assertEquals(OSUtils.BitSize.S_32, OSUtils.osArchitectureBitSize());
			OSUtils.test_setIs64Windows("C:\\Program Files (x86)");
			OSUtils.test_recomputeBitSize();
			assertEquals(OSUtils.BitSize.S_64, OSUtils.osArchitectureBitSize());
		} finally {
			// Restores the real properties and recomputes, so the cached size matches the host
			// again.
			OSUtils.test_setSystemProperties(System.getProperties());
			OSUtils.test_recomputeBitSize();
		}
	}

	@Test
	void processesAndExecutableFlags() throws Exception {
		assertTrue(OSUtils.isProcessRunning(ProcessHandle.current().pid()));
		// true exits at once, so after waitFor its pid must read as not running, and pid 0 must
		// too.
		Process finished = new ProcessBuilder("true").start();
		finished.waitFor();
		assertFalse(OSUtils.isProcessRunning(finished.pid()));
		assertFalse(OSUtils.isProcessRunning(0));

		// The upper-case .SH checks that the extension match ignores case, and the .txt file must
		// stay non-executable.
		File script = Files.writeString(dir.resolve("run.SH"), "").toFile();
		File text = Files.writeString(dir.resolve("notes.txt"), "").toFile();
		OSUtils.setExecutableFlagsIfNeeded(script);
		OSUtils.setExecutableFlagsIfNeeded(text);
		assertTrue(Files.getPosixFilePermissions(script.toPath()).contains(PosixFilePermission.OTHERS_EXECUTE));
		assertFalse(text.canExecute());
	}

	@Test
	void temporaryFilesAreDeletedOnClose() throws Exception {
		Path folder;
		// Closing removes a temporary directory with its nested content; a temporary file exists
		// at once and is removed on close.
		try (TemporaryFile temp = TemporaryFile.directory("host-test")) {
			folder = temp.path();
			Files.writeString(Files.createDirectory(folder.resolve("sub")).resolve("f"), "x");
		}
		assertFalse(Files.exists(folder));
		Path file;
		try (TemporaryFile temp = TemporaryFile.file("host-test", ".txt")) {
			file = temp.path();
			assertTrue(Files.exists(file));
		}
		assertFalse(Files.exists(file));
	}
}
