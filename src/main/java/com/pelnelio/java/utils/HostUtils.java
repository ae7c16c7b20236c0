package com.pelnelio.java.utils;

import com.pelnelio.java.utils.variables.EnvironmentVariableUtils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * Utilities for dealing with the host OS and integrating with it.
 */
public final class HostUtils {
    private static final String PATH = "PATH"; //$NON-NLS-1$
    private static final String LD_LIBRARY_PATH = "LD_LIBRARY_PATH"; //$NON-NLS-1$
    private static final String DYLD_LIBRARY_PATH = "DYLD_LIBRARY_PATH"; //$NON-NLS-1$

    private static String newline = null;
    private static boolean isWindows;
    private static boolean isWindows64;
    private static boolean isOSX;
    private static Path tmpPath = null;
    private static boolean is64bit;

    static {
        String osName = System.getProperty("os.name"); //$NON-NLS-1$
        // Lower-casing with Locale.ROOT keeps the architecture comparisons below independent of
        // the default locale's case rules.
        String osArch = System.getProperty("os.arch").toLowerCase(Locale.ROOT); //$NON-NLS-1$
        // A substring match, so any os.name that contains "Windows" counts as Windows.
        isWindows = osName.contains("Windows"); //$NON-NLS-1$
        // An exact match, so only the literal "Mac OS X" name counts as macOS.
        isOSX = "Mac OS X".equals(osName); //$NON-NLS-1$
        newline = isWindows ? "\r\n" : "\n"; //$NON-NLS-1$ //$NON-NLS-2$
        isWindows64 = false;
        // This variable is defined only on 64-bit Windows. It detects a 64-bit OS even when a
        // 32-bit JVM reports an x86 os.arch.
        if (isWindows && EnvironmentVariableUtils.getValue("ProgramFiles(x86)") != null) { //$NON-NLS-1$
            isWindows64 = true;
        }
        // This reflects os.arch, which is the JVM's architecture. The contains("64") check alone
        // already accepts every listed name, and also accepts names such as "aarch64" or
        // "ppc64le".
        is64bit = "x64".equals(osArch) //$NON-NLS-1$
                || "x86_64".equals(osArch) //$NON-NLS-1$
                || "ia64".equals(osArch) //$NON-NLS-1$
                || "arm64".equals(osArch) //$NON-NLS-1$
                || osArch.contains("64"); //$NON-NLS-1$
    }

    /**
     * Hide the default constructor.
     */
    protected HostUtils() {
    }

    /**
     * Determine whether the host is running Windows OS family or not.
     * 
     * @return true if the host is running a Windows OS family.
     */
    public static boolean isWindows() {
        return isWindows;
    }

    /**
     * Determine whether the host is running OSX OS family or not.
     * 
     * @return true if the host is running a macOS OS family.
     */
    public static boolean isOSX() {
        return isOSX;
    }

    /**
     * Evaluate if the host is neither Windows nor macOS.
     *
     * @return true when the host is running neither Windows nor macOS
     */
    public static boolean isLinux() {
        // True for every host that is not Windows or "Mac OS X", not only Linux.
        return !isWindows && !isOSX;
    }

    /**
     * Determine whether the host is running a 32-bit operating system or not.
     * 
     * @return true if the host is running a 32-bit operating system.
     */
    public static boolean is32Bit() {
        return !is64bit;
    }

    /**
     * Determine whether the host is running a 32-bit operating system or not.
     * A 64-bit Windows host is always reported as not 32-bit.
     * 
     * @return true if the host is running a 32-bit operating system.
     */
    public static boolean hostIs32Bit() {
        // Unlike is32Bit(), this lets the Windows environment check override a 32-bit os.arch.
        if (isWindows64) {
            return false;
        }
        return is32Bit();
    }

    /**
     * Determine whether the host is running a 64-bit operating system or not.
     * 
     * @return true if the host is running a 64-bit operating system.
     */
    public static boolean is64Bit() {
        return is64bit;
    }

    /**
     * Determine whether the host is running a 64-bit operating system or not.
     * A 64-bit Windows host is always reported as 64-bit.
     * 
     * @return true if the host is running a 64-bit operating system.
     */
    public static boolean hostIs64Bit() {
        if (isWindows64) {
            return true;
        }
        return is64Bit();
    }

    /**
     * Obtains the newline character sequence for the host.
     * 
     * @return the newline character sequence for the host.
     */
    public static String getNewline() {
        return newline;
    }

    /**
     * Obtains the temporary path for the operating system. On Windows this is taken from the java tmpdir property,
     * the TEMP or TMP environment variables, or c:/temp as a last resort; elsewhere it is /tmp.
     *
     * @return temporary directory.
     */
    public static Path getTemporaryPath() {
        // The path is computed once and cached without locking. Concurrent first calls may compute
        // it twice with the same result.
        if (tmpPath == null) {
            if (isWindows()) {
                // Checked first, so TEMP and TMP are consulted only when the property is absent.
                String tmp = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
                if (tmp == null) {
                    tmp = EnvironmentVariableUtils.getDirectoryValue("TEMP"); //$NON-NLS-1$
                }
                if (tmp == null) {
                    tmp = EnvironmentVariableUtils.getDirectoryValue("TMP"); //$NON-NLS-1$
                }
                if (tmp == null) {
                    tmp = "c:/temp"; //$NON-NLS-1$
                }
                tmpPath = Paths.get(tmp);
                // The result of mkdirs is ignored. An existing directory, or a failure to create
                // one, still returns the path.
                tmpPath.toFile().mkdirs();
            } else {
                // Outside Windows, java.io.tmpdir is ignored and /tmp is neither checked nor
                // created.
                tmpPath = Paths.get("/tmp");
            }
        }
        return tmpPath;
    }

    /**
     * Creates a path to a GUI app on macOS using hardcoded magic strings
     * based on path seen in: /Applications/Simplicity Studio.app
     *
     * @param applicationDir the directory containing the application
     * @param executableBaseName base name of executing in application on systems other than macOS
     * @param osXApplicationBaseName base name of application on macOS
     * @return the path to the executable
     */
    public static File createExectuablePathForGUIApp(File applicationDir, String executableBaseName, String... osXApplicationBaseName) {
        // Delegates with the macOS bundle layout "Contents/MacOS" as the inner path.
        return createExecutablePathForGUIApp(applicationDir, executableBaseName, "Contents/MacOS", osXApplicationBaseName); //$NON-NLS-1$
    }

    /**
     * Creates a path to a GUI app on macOS using hardcoded magic strings
     * based on path seen in: /Applications/Simplicity Studio.app
     *
     * @param appDir the directory containing the application
     * @param executableName the name of executing in application on systems other than macOS
     * @param innerPath the inner path to the contents directory
     * @param osXApplicationBaseName base name of application on macOS
     * @return the path to the executable
     */
    public static File createExecutablePathForGUIApp(File appDir, String executableName, String innerPath, String... osXApplicationBaseName) {
        if (isOSX()) {
            // Only the first macOS base name is used. Without one, the bundle is named after the
            // executable. Example: appDir "/Applications", executable "foo", base "Foo" gives
            // "/Applications/Foo.app/Contents/MacOS/foo".
            String osXAppName = createExecutableNameForGUIApp(osXApplicationBaseName.length > 0 ? osXApplicationBaseName[0] : executableName);
            return Paths.get(appDir.getPath(), osXAppName, innerPath, executableName).toFile();
        } else {
            // innerPath is ignored here. Example: "foo" gives appDir/foo.exe on Windows and
            // appDir/foo elsewhere.
            return new File(appDir, createExecutableNameForGUIApp(executableName));
        }
    }

    /**
     * Creates the correct file name of a GUI application for the host operating system.
     * 
     * @param filebase the base filename for the application.
     * @return the correct filename with all extensions as needed.
     */
    public static String createExecutableNameForGUIApp(String filebase) {
        if(isWindows()) {
            return filebase + ".exe"; //$NON-NLS-1$
        } else if(isOSX) {
            return filebase + ".app"; //$NON-NLS-1$
        } else {
            return filebase;
        }
    }

    /**
     * Creates the executable file name for the host operating system.
     * 
     * @param filebase the base filename for the executable.
     * @return the correct filename with all extensions as needed.
     */
    public static String createExecutableName(String filebase) {
        if(isWindows()) {
            return filebase + ".exe"; //$NON-NLS-1$
        } else {
            return filebase;
        }
    }

    /**
     * Creates the correct filename for a shared object for the host operating system.
     * 
     * @param filebase the base file name for the shared object.
     * @param isPlugin true if the shared object represents a plugin, false if it represent a library
     * @return the correct file name with all extension as needed.
     */
    public static String createSharedObjectName(String filebase, boolean isPlugin) {
        if(isWindows()) {
            return filebase+".dll"; //$NON-NLS-1$
        } else {
            // Windows never gets the "lib" prefix. Example: "usb" as a library gives "libusb.so"
            // or "libusb.dylib". As a plugin it gives "usb.so".
            return (isPlugin ? "" : "lib") + filebase + (isOSX() ? ".dylib" : ".so"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }

    /**
     * Creates the correct filename for a shared object for the host operating system.
     * 
     * @param filebase the base file name for the shared object.
     * @return the correct file name with all extension as needed.
     */
    public static String createSharedObjectName(String filebase) {
        return createSharedObjectName(filebase, false);
    }

    /**
     * Obtains the relative OS specific executable directory on the host operating system.
     * 
     * @return the relative OS specific executable directory.
     */
    public static String getExecutablePath() {
        if(isWindows()) {
            return "os/win32/x86"; //$NON-NLS-1$
        } else if(isOSX()){
            return "os/macosx/x86_64"; //$NON-NLS-1$
        } else {
            return "os/linux/x86"; //$NON-NLS-1$
        }
    }

    /**
     * Obtains the OS specific environment variable that is used to control the OS/binary level library directory.
     *
     * @return the environment variable, for Windows this is always PATH.
     */
    public static String getLibraryPathVar() {
        if (isWindows()) {
            // Windows searches PATH when loading DLLs, so it has no separate library variable.
            return PATH;
        } else if (isOSX()) {
            return DYLD_LIBRARY_PATH;
        } else {
            return LD_LIBRARY_PATH;
        }
    }

    /**
     * Obtains a path to the user's home directory on the file system.
     *
     * @return a path to the user's home directory on the file system
     */
    public static String userHome() {
        return System.getProperty("user.home"); //$NON-NLS-1$
    }

    /**
     * Obtains a file for the user's home directory on the file system.
     *
     * @return a file for the user's home directory on the file system
     */
    public static File userHomeFile() {
        return new File(userHome());
    }

    /**
     * Obtains the base location for application data, creating it if needed.
     * <p>
     * The base location is determined using the {@code APPDATA} environment variable on Windows (falling back to the temporary path),
     * {@code Library/Application Support} under the user's home on macOS and {@code .config} under the user's home elsewhere,
     * and is appended with the path {@code SimplicityStudio/5}.
     *
     * @return the base location for application data
     */
    public static Path getUserAppDataLocation() {
        String initPath;
        // Windows always ends with a non-null value because the temporary path is the fallback.
        if (isWindows) {
            initPath = EnvironmentVariableUtils.getDirectoryValue("APPDATA");
            if (initPath == null) {
                initPath = getTemporaryPath().toString();
            }
        } else {
            initPath = userHome();
        }
        // Reached with null only outside Windows, when user.home is absent.
        if (initPath == null) {
            return null;
        }
        Path path;
        if (isWindows) {
            path = Paths.get(initPath);
        } else if (isOSX) {
            path = Paths.get(initPath).resolve("Library").resolve("Application Support"); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            path = Paths.get(initPath).resolve(".config");//$NON-NLS-1$
        }
        // Example: a Linux home of /home/u gives /home/u/.config/SimplicityStudio/5.
        path = path.resolve("SimplicityStudio").resolve("5");//$NON-NLS-1$//$NON-NLS-2$
        if (!path.toFile().exists()) {
            // A failed mkdirs is not reported, so the returned path may not exist.
            path.toFile().mkdirs();
        }
        return path;
    }

    /**
     * Obtains the name of the user that is currently running the application.
     * 
     * @return The name of the user that is currently running the application.
     */
    public static String userName() {
        return System.getProperty("user.name"); //$NON-NLS-1$
    }

    /**
     * Checks to see whether a process with the given ID is running.
     *
     * Deprecated. use {@link OSUtils#isProcessRunning(long)}
     *
     * @param processId the process ID to check.
     * @return true if the process is running and can be seen, otherwise false.
     */
    @Deprecated
    public static boolean isProcessRunning(long processId) {
    	return OSUtils.isProcessRunning(processId);
    }
}
