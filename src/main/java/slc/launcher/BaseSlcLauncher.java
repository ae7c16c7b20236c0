package slc.launcher;

import com.pelnelio.java.utils.HostUtils;
import com.pelnelio.java.utils.Pair;
import com.pelnelio.java.utils.TextUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.fusesource.jansi.AnsiConsole;

import slc.launcher.context.SlcCliArgs;
import slc.launcher.context.SlcCliContext;
import slc.launcher.utils.VerifyJvm;

/**
 * Shared base for the SLC launchers. It builds the SLC command line from the context's args and
 * finds the JVM to run it with.
 */
public abstract class BaseSlcLauncher implements ISlcLauncher {
	public static final String SLC_NAME_BASE = "slc-cli";
	protected final SlcCliContext context;
	protected final SlcCliArgs slcArgs;

	/**
	 * Common launcher for all SLC launches.
	 * 
	 * @param context
	 */
	protected BaseSlcLauncher(SlcCliContext context) {
		this.context = context;
		// The args are read once here, so subclasses use slcArgs instead of reading context.args()
		// again.
		this.slcArgs = context.args();
	}

	/**
	 * Tries to determine the current terminal width by using AnsiConsole. Returns
	 * -1 when the terminal width is to be ignored or AnsiConsole reports no usable
	 * width.
	 */
	protected int terminalWidth() {
		if (slcArgs.ignoreTerminalWidth) {
			return -1;
		}
		var width = AnsiConsole.getTerminalWidth();
		// A zero or negative width counts as unknown, so callers only need to test for -1.
		if (width <= 0) {
			return -1;
		}
		return width;
	}

	/**
	 * Location of the SLC command line tool's bin folder, "bin/slc-cli" under the
	 * installation unless given in the arguments.
	 */
	protected Path getSlcBinLoc() {
		String slcInputLoc = slcArgs.slcCliLocation;
		if (TextUtils.isEmpty(slcInputLoc)) {
			// The default bin folder is "bin/slc-cli", resolved against the installation.
			slcInputLoc = "bin/" + SLC_NAME_BASE;
		}

		return context.resolveInstallationPath(slcInputLoc);
	}

	protected File getSlcLaunchLoc() {
		var slcBinLoc = getSlcBinLoc();
		// Linux layout, e.g. bin/slc-cli/slc-cli. OSX and Windows replace this below.
		var defaultSlcLoc = slcBinLoc.resolve(SLC_NAME_BASE);

		// On OSX we point to the launcher inside the app bundle.
		if (HostUtils.isOSX()) {
			defaultSlcLoc = slcBinLoc.resolve("slc-cli.app").resolve("Contents/MacOS/").resolve(SLC_NAME_BASE);
		} else if (HostUtils.isWindows()) {
			defaultSlcLoc = slcBinLoc.resolve("slc-clic.exe");
		} else if (!HostUtils.isLinux()) {
			context.print("Unhandled OS: assuming Linux naming rules.");
		}

		context.debugPrint("Launching " + defaultSlcLoc);
		return defaultSlcLoc.toFile();
	}

	/**
	 * Returns a new mutable list on each call. Subclasses append -D options to it, and these must
	 * stay after "-vmargs".
	 */
	protected List<String> launchArgs() {
		List<String> launchArgs = new ArrayList<>();
		launchArgs.add(getSlcLaunchLoc().getAbsolutePath());

		// The order is important here. -data must occur before the command.
		launchArgs.add("-vm");
		launchArgs.add(getJvmLocation());

		if (slcArgs.workspaceLoc != null) {
			launchArgs.add("-data");
			launchArgs.add(slcArgs.workspaceLoc);
		}

		launchArgs.addAll(slcArgs.slcCmds);

		launchArgs.add("--launcher.appendVmargs");
		launchArgs.add("-vmargs");

		// Kept last so that callers can go on appending -D options after "-vmargs".
		launchArgs.add("-Duc.workingdirectory=" + getWorkingDirArg(context));

		return launchArgs;
	}

	protected String getJvmLocation() {
		var timer = context.timer("Verifying JVM");
		var jvm = findJvm();
		// The JVM is verified before it is returned. The flag says whether it came from -slc_java
		// rather than the running JVM.
		VerifyJvm.verifyJvm(context, jvm.first, jvm.second);
		timer.done();
		return jvm.first;
	}

	protected Pair<String, Boolean> findJvm() {
		var javaExe = HostUtils.isWindows() ? "java.exe" : "java";
		String javaHome = null;
		// Prefer -slc_java if set
		Boolean externalJvm = false;
		if (TextUtils.hasContent(slcArgs.slcJavaLocation)) {
			externalJvm = true;
			Path javaPath = context.resolvePath(slcArgs.slcJavaLocation);
			javaHome = javaPath.toString();
			// If -slc_java names the java executable itself, it is used as given. Otherwise it is
			// treated as a Java home, so /opt/jdk becomes /opt/jdk/bin/java.
			if (javaExe.equals(javaPath.getFileName().toString())) {
				return new Pair<>(javaPath.toString(), externalJvm);
			}
		}
		// Fall back to the running JVM's java.home.
		if (TextUtils.isEmpty(javaHome)) {
			javaHome = System.getProperties().getProperty("java.home");
		}

		if (TextUtils.isEmpty(javaHome)) {
			throw new IllegalStateException("Failed to find java runtime location!");
		}
		return new Pair<>(Path.of(javaHome).resolve("bin/").resolve(javaExe).toString(), externalJvm);
	}

	/**
	 * The working directory passed to SLC through the vm args.
	 */
	private String getWorkingDirArg(SlcCliContext context) {
		return context.workingDirectory().toString();
	}
}
