/*
 * Runs SLC as one child process and returns its exit code. The shared launch arguments are
 * extended with colour, telemetry context and, if known, terminal width. Launch failures are
 * mapped to launcher exit codes.
 */
package slc.launcher;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import slc.launcher.context.SlcCliContext;
import slc.launcher.instrumented.JavaLauncherTelemetryUtils;
import slc.launcher.utils.ExecutionUtils;
import slc.launcher.utils.ISlcExitCode;
import slc.launcher.utils.SlcExitCodes;

/**
 * All very simple. Just does a direct run and pushes all the work to one
 * process.
 *
 */
public class SlcDirectLauncher extends BaseSlcLauncher implements ISlcLauncher {

	public SlcDirectLauncher(SlcCliContext context) {
		super(context);
	}

	@Override
	public ISlcExitCode launch() {
		// The base arguments end with -vmargs, so every -D property appended after this line is
		// passed to the SLC process's JVM.
		List<String> args = super.launchArgs();
		args.add("-Dslc_consolecolour=" + slcArgs.isColor);
		JavaLauncherTelemetryUtils.injectContextInArgs(args);

		var width = terminalWidth();
		// A width of -1 means the width is ignored or unknown, so the property is left out.
		if (width != -1) {
			args.add("-Dslc_consolewidth=" + width);
		}

		try {
			var exitCode = ExecutionUtils.launchSlcProcess(context, false, false, args).exitCode;
			context.debugPrint("SLC Tool returned status code " + exitCode);
			return exitCode;
		} catch (FileNotFoundException e) {
			context.printErr(args.get(0) + " not found -- command line cannot run.");
			return SlcExitCodes.MISSING_SLC_BINARY;
		} catch (IOException e) {
			context.printErr("SLC process failed. See error log for more information.", e);
			return SlcExitCodes.GENERAL_ERROR;
		}
	}
}
