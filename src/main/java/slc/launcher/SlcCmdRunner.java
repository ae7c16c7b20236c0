/*
 * Runs one launcher invocation end to end. run starts a telemetry span and makes it current,
 * installs the ANSI console, and builds an SlcCliContext from the default working directory and
 * execution home. It then passes the arguments to runCommand, which parses and executes them with
 * picocli against a CliLauncherArgs command object. The constructor starts a background thread
 * that calls ConnectionUtils::httpclient, so that loading overlaps the rest of startup.
 */
package slc.launcher;

import com.pelnelio.java.utils.log.Log;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import java.io.PrintWriter;
import java.nio.file.Path;

import org.fusesource.jansi.AnsiConsole;

import picocli.CommandLine;

import slc.launcher.cli.CliLauncherArgs;
import slc.launcher.connection.ConnectionUtils;
import slc.launcher.context.SlcCliContext;
import slc.launcher.instrumented.JavaLauncherTelemetry;
import slc.launcher.instrumented.JavaLauncherTelemetryUtils;
import slc.launcher.utils.ExecutionUtils;
import slc.launcher.utils.SlcDefaultLogger;
import slc.launcher.utils.SlcLauncherException;

public class SlcCmdRunner {
	public SlcCmdRunner() {
		// Start loading the http client in the background
		Thread loader = new Thread(ConnectionUtils::httpclient);
		// As a daemon thread, the background load never keeps the JVM alive after run has
		// returned.
		loader.setDaemon(true);
		loader.start();
	}

	public int run(String[] args) {
		Span launchItself = JavaLauncherTelemetryUtils.launcherCoreTracer()
				.spanBuilder(JavaLauncherTelemetry.SPAN_LAUNCHER_EXECUTION)
				.startSpan();

		try (Scope scope = launchItself.makeCurrent()) {
			setupAnsi(true);
			SlcDefaultLogger logger = SlcDefaultLogger.instance();

			Path workingDir = ExecutionUtils.defaultWorkingDirectory();
			SlcCliContext context = new SlcCliContext(
					workingDir,
					ExecutionUtils.executionHome(logger),
					logger);

			int exitCode = runCommand(args, context);
			setupAnsi(false);
			return exitCode;
		} finally {
			// Ending the span in finally closes it even when runCommand throws.
			launchItself.end();
		}
	}

	public int runCommand(String[] args, SlcCliContext context) {
		return runCommand(args, context, new CliLauncherArgs(context));
	}

	public int runCommand(String[] args, SlcCliContext context, CliLauncherArgs runner) {
		// The logger is installed before picocli runs, so anything that logs through Log during
		// parsing or execution reaches the context's logger.
		Log.setLogger(context.logger().toLogger());

		CommandLine cmd = new CommandLine(runner);
		// Arguments picocli does not recognise are collected instead of causing a parse error.
		cmd.setUnmatchedArgumentsAllowed(true);

		cmd.setOut(new PrintWriter(context.logger().out()));
		cmd.setErr(new PrintWriter(context.logger().err()));

		// A launcher failure carries its own exit code; picocli's execute turns any other exception
		// into a return code instead of throwing it.
		cmd.setExecutionExceptionHandler((e, cl, parsed) -> {
			if (e instanceof SlcLauncherException launcherError) {
				context.printErr(launcherError.getMessage());
				return launcherError.exitCode().exitCode();
			}
			throw e;
		});
		var returnCode = cmd.execute(args);

		// In debug mode the final code is also echoed to the context's output stream.
		if (runner.isRunningDebug()) {
			context.logger().out().println("Command execution ended with return code " + returnCode);
		}
		return returnCode;
	}

	/*
	 * Installs or uninstalls the ANSI console, ignoring any failure.
	 */
	private static void setupAnsi(boolean install) {
		try {
			if (install) {
				AnsiConsole.systemInstall();
			} else {
				AnsiConsole.systemUninstall();
			}
		} catch (Throwable t) {
		}
	}
}
