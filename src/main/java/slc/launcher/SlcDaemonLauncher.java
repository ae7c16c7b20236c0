package slc.launcher;

import com.pelnelio.uc.cli.internal.daemon.shared.CliDaemon;
import com.pelnelio.uc.cli.internal.daemon.shared.DaemonSearchResult;
import com.pelnelio.uc.cli.internal.daemon.shared.DaemonUtils;
import com.pelnelio.uc.cli.internal.daemon.shared.DaemonVersionInfo;
import com.pelnelio.uc.cli.internal.daemon.shared.IDataDirectory;
import com.pelnelio.uc.cli.internal.daemon.shared.ISlcDaemon;
import com.pelnelio.uc.cli.internal.daemon.shared.MainStudioDaemon;
import com.pelnelio.uc.cli.internal.daemon.shared.RunningFileWaitTimeExceededException;
import com.pelnelio.uc.cli.internal.daemon.shared.SlcDaemonSharedData;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONObject;

import slc.launcher.connection.SocketCommunicationThread;
import slc.launcher.context.SlcCliArgs;
import slc.launcher.context.SlcCliContext;
import slc.launcher.instrumented.JavaLauncherTelemetryUtils;
import slc.launcher.utils.ExecutionUtils;
import slc.launcher.utils.ISlcExitCode;
import slc.launcher.utils.ISlcLogger;
import slc.launcher.utils.SlcExitCodes;

/**
 * Runs SLC commands by sending them to a running daemon over a socket. If no daemon is running, it
 * launches one. When no daemon can be used, it falls back to a direct launch.
 */
public class SlcDaemonLauncher extends BaseSlcLauncher implements ISlcLauncher {
	private static final String VERSION_FILE = ".version";

	private static final int SLEEP_TIME = 500;
	private static final int ALLOWED_SLEEPS = 16;

	public SlcDaemonLauncher(SlcCliContext context) {
		super(context);
	}

	@Override
	public ISlcExitCode launch() {
		context.debugPrint("Using daemonised command line");

		// When dev testing, or if we fail to load a version for any reason, we just
		// assume any SLC CLI server is fine.
		var ourVersion = loadVersionData();
		// A null version makes the daemon search accept any server version.
		var ignoreVersions = slcArgs.devTest || ourVersion == null;
		var paramVersion = ignoreVersions ? null : ourVersion;

		context.debugPrint("Starting SLC Daemon.");
		var timer = context.timer("Starting Daemon Process");
		try {
			// When requested we first try Simplicity Studio, and if nothing is found
			// we retry with our own daemon.
			if (slcArgs.simplicityStudio && !slcArgs.shutdownDaemon) {
				var exitCode = findDaemon(paramVersion, defaultMainDaemon());
				if (exitCode.isPresent()) {
					return exitCode.get();
				}
				context.printErr(
						"Problems trying to find a Simplicity Studio instance to connect to. Falling back to a basic daemon search and/or launch.");
			}

			var exitCode = findDaemon(paramVersion, defaultDaemon());
			if (exitCode.isPresent()) {
				return exitCode.get();
			}
			if (slcArgs.doNotLaunchDaemon) {
				context.print("No running SLC Daemon found but requested not to launch a new daemon.");
				context.print(
						"If you expected a connection, turn on -debug and make sure the shared files match the server version (or that both the server and the script are using no version)");
				return SlcExitCodes.MISSING_SLC_DAEMON;
			}
			context.printErr(
					"Problems trying to find and/or launch a Daemon instance to connect to.");
		} finally {
			timer.done();
		}

		// Reached only when neither search produced an exit code.
		if (slcArgs.shutdownDaemon) {
			context.print("Could not contact running Daemon. Is it already shutdown?");
			return SlcExitCodes.EXIT_OK;
		}
		if (slcArgs.daemonOnly) {
			context.print(
					"SLC Daemon launch/connection failed, and we were requested to NOT fallback to direct call. Command failed.");
			return SlcExitCodes.MISSING_SLC_DAEMON;
		}

		context.print("SLC Daemon could not be started. Falling back to direct call.");
		var directRunner = newDirectLauncher(context);
		return directRunner.launch();
	}

	private boolean launchSlcDaemon(ISlcDaemon creator) {
		// Neither mode may start a process. Callers treat false as "cannot launch" and give up on
		// the search.
		if (slcArgs.doNotLaunchDaemon || slcArgs.shutdownDaemon) {
			return false;
		}

		// The daemon flags follow the base args, which end with "-vmargs".
		List<String> daemonArgs = super.launchArgs();
		daemonArgs.add("-Dslc_daemon=true");
		daemonArgs.add("-Dslc_cli_dev_testing=" + slcArgs.devTest);
		if (slcArgs.hasDaemonTimeout) {
			daemonArgs.add("-Dslc_cli_servlet_shutdown_minutes=" + slcArgs.daemonTimeout);
		}
		Path dataFolder = null;
		try {
			// The launched daemon will fill a .running file in this new data directory.
			dataFolder = DaemonUtils.ensureCreatedNewAwaitingDataDirectory(creator, context.logger());

			ExecutionUtils.launchSlcProcess(context, true, false, daemonArgs);
			context.debugPrint("SLC Daemon has so far appeared to start normally");
			return true;
		} catch (FileNotFoundException e) {
			context.printErr(daemonArgs.get(0) + " not found -- daemon process cannot start.");
		} catch (IOException e) {
			context.printErr("SLC process failed. See error log for more information.", e);
		}
		// In cases where a daemon can never launch, we must clean it up.
		if (dataFolder != null) {
			try {
				DaemonUtils.cleanDataFolder(dataFolder, context.logger());
			} catch (IOException e) {
				context.printErr(
						"Unable to remove data folder we created for a daemon that never launched: " + e
								.getMessage(),
						e);
			}
		}
		return false;
	}

	private Optional<ISlcExitCode> findDaemon(DaemonVersionInfo ourVersion, ISlcDaemon creator) {
		// This is an identity comparison, so an override of defaultMainDaemon() must return the
		// same instance on every call.
		if (creator == defaultMainDaemon()) {
			// The Simplicity Studio Main is never launched from this process, so it
			// cannot be shut down from here.
			if (slcArgs.shutdownDaemon) {
				context.print(
						"A shutdown command cannot be sent when connecting to a main Simplicity Studio instance.");
				return Optional.empty();
			}
		}

		// If we are told not to launch the daemon then we cannot use the Awaiting
		// or create a new Data Directory.
		boolean doLaunchIfNeeded = !slcArgs.doNotLaunchDaemon && creator != defaultMainDaemon();

		var timer = context.timer("Finding Running Daemon");
		try {
			// Up to 3 outer attempts, each with up to 5 searches, gives at most 15 searches before
			// giving up.
			for (int attempts = 0; attempts < 3; attempts++) {

				redo: for (int redo = 1; true; redo++) {
					boolean failedResultRedo = false;
					DaemonSearchResult result = DaemonUtils.searchForMatchingOrAwaiting(creator, ourVersion,
							context.logger());

					if (result instanceof DaemonSearchResult.AcceptableDaemon acceptableDaemon) {
						// This is the easiest, we found a match.
						// It can also refuse as "Too busy" when overloaded.
						Optional<ISlcExitCode> exitCode = contactRunningDaemon(acceptableDaemon.daemon());
						if (exitCode.isPresent()) {
							return exitCode;
						}
						context.logger().daemonLog(
								() -> "Unacceptable or Overloaded Daemon at Start: " + acceptableDaemon
										.daemon()
										.processId());
						// Clean up the unusable daemon's state before searching again.
						DaemonUtils.cleanupIfNeeded(acceptableDaemon.daemon(), context.logger());
						failedResultRedo = true;

					} else if (!slcArgs.doNotLaunchDaemon
							&& result instanceof DaemonSearchResult.AwaitingFiles awaitingResult) {
						var awaitingFiles = awaitingResult.awaiting()
								.stream()
								.map(IDataDirectory::runningFile)
								.collect(Collectors.toList());
						try {
							// Blocks for up to context.runningFileTimeout(), waiting for one of
							// the awaiting directories to fill its .running file.
							Optional<SlcDaemonSharedData> nextResult = DaemonUtils.waitForRunning(awaitingFiles,
									ourVersion, context.runningFileTimeout(), context.logger());

							// Check the new result. It doesn't have to be valid if what was waiting got
							// occupied
							if (nextResult.isPresent()) {
								// it is ready... Go use it!
								Optional<ISlcExitCode> exitCode = contactRunningDaemon(nextResult.get());
								if (exitCode.isPresent()) {
									return exitCode;
								}
								context.logger().daemonLog(() -> "Unacceptable or Overloaded Daemon after awaiting. "
										+ "Process Id: " + nextResult.get().processId());

								DaemonUtils.cleanupIfNeeded(nextResult.get(), context.logger());
								failedResultRedo = true;
							} else {
								// None of the awaiting directories produced a usable daemon, so a
								// new one is launched and the search runs again.
								if (!doLaunchIfNeeded || !launchSlcDaemon(creator)) {
									// We cannot launch. Not possible now.
									return Optional.empty();
								}
							}
						} catch (RunningFileWaitTimeExceededException e) {
							// The exception is not rethrown. The inner loop ends and the next
							// outer attempt searches again.
							context.printErr("Too much time spent waiting for a Daemon to fill a .running file. "
									+ e.getMessage(), e);
						}
					} else {
						// No daemon found, or awaiting ones we may not use, so launch a new one.
						if (!doLaunchIfNeeded || !launchSlcDaemon(creator)) {
							// We cannot launch. Not possible now.
							return Optional.empty();
						}
					}
					// Only an unusable daemon repeats the inner search, capped at 5. A fresh
					// launch or a wait timeout moves on to the next outer attempt.
					if (redo >= 5 || failedResultRedo == false) {
						break redo;
					}

				}
				// Try again.
			}
		} catch (IOException e) {
			context.printErr("Problems occurred whilst trying to find a running daemon: " + e.getMessage(), e);
		} finally {
			timer.done();
		}

		// Reached after every attempt is used up, or after an IOException.
		context.printErr(
				"Tried too many times to attempt to find and launch a daemon only to keep finding invalid .running files.");
		return Optional.empty();
	}

	private Optional<ISlcExitCode> contactRunningDaemon(SlcDaemonSharedData sharedFile) {
		var timer = context.timer("Total Connection time");
		// A new UUID is used for each contact. It goes to the socket thread and into the payload's
		// "context" field.
		var uuid = UUID.randomUUID().toString();
		var exitCode = createSocketConnection(sharedFile, uuid, createSlcPayload(uuid));
		timer.done();
		return exitCode;
	}

	/**
	 * Opens a java socket communication with the daemon.
	 * 
	 * @return the exit code, or empty if the socket communication failed or no
	 *         exit code was returned.
	 */
	protected Optional<ISlcExitCode> createSocketConnection(SlcDaemonSharedData sharedFile, String uuid,
			JSONObject payload) {
		SocketCommunicationThread socketThread = new SocketCommunicationThread(
				context,
				sharedFile,
				uuid,
				payload);

		// A failed exchange and a missing result both give empty. Callers then clean up that
		// daemon as unusable.
		if (!socketThread.run()) {
			return Optional.empty();
		}
		return Optional.ofNullable(socketThread.getResult());
	}

	private JSONObject createSlcPayload(String uuid) {
		JSONObject payload = new JSONObject();
		payload.put("action", "command");
		payload.put("working_dir", context.workingDirectory().toString());
		// The width is -1 when it is unknown or ignored.
		payload.put("output_properties", Map.of("width", super.terminalWidth(), "colour", slcArgs.isColor));
		payload.put("command_line", slcArgs.slcCmds);

		payload.put("context", uuid);
		JavaLauncherTelemetryUtils.injectContextInJson(payload);

		return payload;
	}

	protected ISlcDaemon defaultDaemon() {
		return CliDaemon.INSTANCE;
	}

	protected ISlcDaemon defaultMainDaemon() {
		return MainStudioDaemon.INSTANCE;
	}

	/**
	 * Returns null when no .version file can be made. launch() then accepts any daemon.
	 */
	private DaemonVersionInfo loadVersionData() {
		var slcBinLocation = getSlcBinLoc();
		var versionFile = slcBinLocation.resolve(VERSION_FILE);

		var slcVersionLockFile = slcBinLocation.resolve(DaemonUtils.LOCK_FILE_NAME);
		// Only a missing file takes the lock. An existing file is read without it.
		if (!Files.isRegularFile(versionFile)) {
			if (Files.isRegularFile(slcVersionLockFile)) {
				context.print("Another process is writing our .version file. Waiting on them...");
			}

			// Reuse the daemon lock so only one process writes the version file.
			try (var versionLock = DaemonUtils.acquireLock(slcVersionLockFile, context.logger())) {
				// The file is checked again under the lock, so a process that waited on another
				// writer won't write it a second time.
				if (!makeDirectCallForVersionFile(versionFile)) {
					return null;
				}
			} catch (IOException e) {
				couldNotCreateVersionFileError(versionFile);
				context.logger().log(ISlcLogger.SlcLogging.ERROR, "Could not create .version file " + versionFile, e);
				context.printErr(e.getMessage());
				return null;
			}
		}
		return DaemonVersionInfo.create(versionFile);
	}

	/**
	 * Returns true when the file exists, creating it first with a direct "write-version" call if
	 * it is missing. Returns false when that call fails or leaves no file.
	 */
	protected boolean makeDirectCallForVersionFile(Path versionFile) throws IOException {
		// If call fails or version file is not present. Hard error
		if (!Files.isRegularFile(versionFile)) {
			context.print("First SLC CLI run: need to create local .version file for future daemon connections...");
			// Fall back on a direct call to write the version file.
			var directContext = context.newContextWithDifferentArgs(argsForVersionRequest(versionFile));
			ISlcLauncher directVersionLauncher = newDirectLauncher(directContext);
			context.logger().log(ISlcLogger.SlcLogging.DEBUG, "Launching a direct version write call with new context. "
					+ "New context args: " + directContext.args().slcCmds, null);
			var result = directVersionLauncher.launch();
			if (result.exitCode() != 0) {
				couldNotCreateVersionFileError(versionFile);
				return false;
			}

			// A zero exit code alone isn't trusted; the file itself must exist.
			if (!Files.isRegularFile(versionFile)) {
				context.print("Zero-Exit code for SLC version creation, but expected .version file not there.");
				couldNotCreateVersionFileError(versionFile);
				return false;
			}
		}
		return true;
	}

	/**
	 * Also used for the fallback in launch(), so an override changes both paths.
	 */
	protected ISlcLauncher newDirectLauncher(SlcCliContext newContext) {
		return new SlcDirectLauncher(newContext);
	}

	/**
	 * Provides a new set of args, based on the original context args, for a direct
	 * call that writes the version file.
	 */
	private SlcCliArgs argsForVersionRequest(Path versionFile) {
		// Same base args, but the direct call runs write-version with the absolute path of the
		// file.
		return context.args()
				.directCallFromExisting(List.of("write-version", versionFile.toAbsolutePath().toString()));
	}

	private void couldNotCreateVersionFileError(Path versionFile) {
		context.printErr(
				"No .version file for SLC CLI itself, and failed to create one at: " + versionFile
						+ " . Launching or connecting to daemon without version checking.");
	}
}
