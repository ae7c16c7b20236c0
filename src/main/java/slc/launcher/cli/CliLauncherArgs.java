/*
 * Parses the launcher's own command-line options with picocli and hands everything else on to SLC.
 * When picocli invokes call(), setupArgs first builds an SlcCliArgs from the parsed fields and any
 * unmatched arguments and stores it in the shared SlcCliContext. Then doRunCmd picks one action:
 * export logs, print the version, or start a daemon or direct launcher. Options in the DaemonArgs
 * group are checked only on the launch path. The exit code comes from whichever action ran.
 */
package slc.launcher.cli;

import com.pelnelio.java.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine;
import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.Spec;

import slc.launcher.ISlcLauncher;
import slc.launcher.SlcDaemonLauncher;
import slc.launcher.SlcDirectLauncher;
import slc.launcher.context.SlcCliArgs;
import slc.launcher.context.SlcCliContext;
import slc.launcher.utils.ISlcExitCode;
import slc.launcher.utils.SlcCmdUtils;
import slc.launcher.utils.SlcExitCodes;

@CommandLine.Command(
    name = "launcher"
)
public class CliLauncherArgs implements Callable<Integer> {
  /**
   * Injected by picocli; it gives access to the CommandLine for unmatched arguments, the usage
   * text, colour settings and the parent of any ParameterException.
   */
  @Spec
  CommandSpec spec;
  private final SlcCliContext context;

  @Option(
      names = {
      "-h",
      "--help"
  },
      description = "Show this help message and exit.")
  private boolean usageHelp;
  @Option(
      names = {
      "-version",
      "--version"
  },
      description = "Print the current SLC CLI version.")
  private boolean version;
  /**
   * When given with content, this takes precedence over every other action in doRunCmd.
   */
  @Option(
      names = {
      "-exportLogs",
      "--exportLogs",
      "--export-logs"
  },
      paramLabel = "output_location",
      description = "Export the error logs to the specified location")
  private String exportLogs;
  @Option(
      names = {
          "--no-verify"
      },
      description = "Do not run any of the standard validation of system runtime like the JVM version."
  )
  private boolean noVerify;

  public CliLauncherArgs(SlcCliContext context) {
    this.context = context;
  }

  // args that only the daemon will ever care about
  @ArgGroup(
      exclusive = false,
      heading = "Daemon Launcher Args%n"
  )
  public DaemonArgs daemonArgs = new DaemonArgs();
  /**
   * The group is not exclusive and marks -daemon as required, so picocli rejects a group option
   * such as --daemon-timeout unless -daemon is also given.
   */
  static class DaemonArgs {
      @Option(
          names = {"-daemon", "--daemon"},
          required = true,
          description = "Will attempt to connect to a running Studio if one already exists, or spin up the command line as a daemon and connect to it"
      )
      private boolean daemon;
      @Option(names = "daemon-shutdown",
        description="Will attempt to shutdown the running daemon process.")
      private boolean shutdownDaemon;
      @Option(
          names = {"--do-not-launch-daemon", "--doNotLaunchDaemon", "-doNotLaunchDaemon"},
          description = "If using '-daemon', will attempt to connect to an existing daemon, but will fail if none is present (in other words, it won't attempt to start up a daemon if one is not available)."
      )
      private boolean doNotLaunchDaemon;
      /**
       * -1 is the "not set" marker that validate relies on; any explicit value other than -1
       * counts as a requested timeout.
       */
      @Option(
          names = {"--daemon-timeout", "-daemonTimeout", "--daemonTimeout"},
          description = "Set the timeout for the launched daemon.",
          defaultValue = "-1"
        )
        private int daemonTimeout;

        /**
         * Rejects flag combinations that picocli's annotations cannot express, raising a
         * ParameterException tied to this command so picocli reports it as a usage error. For
         * example, "--daemon-timeout 30 --do-not-launch-daemon" fails the first check, and
         * "--daemon-timeout -5" fails the second. Both 0 and the default -1 pass.
         */
        private void validate(CommandLine cmdLine) {
          if (daemonTimeout != -1 && doNotLaunchDaemon) {
            throw new ParameterException(cmdLine, "Cannot specify both a timeout and a request not to launch the daemon: timeout effects only matter when launching the daemon.");
          }
          if (daemonTimeout < -1) {
            throw new ParameterException(cmdLine, "Daemon timeout cannot be less than 0.");
          }
        }
    }
  // Run Options
  @Option(
      names = { "-slc-location", "--slc-location" },
      description = "Override the location for the SLC executable to launch."
    )
    private String slcCliLocation;
  @Option(
      names = {"--java-location"},
      description = "Specify the specific Java to use for launching the SLC executable."
    )
    private String slcJavaLocation;
  @Option(names = "-debug",
      hidden = true,
      description = "Enable specialized debugging information. This will print information from the CLI Launcher and some commands may print debugging specific information.")
    private boolean debug;

  public boolean isRunningDebug() {
    return this.debug;
  }
  @Option(names = "-time", hidden = true, description = "Enable the timing print statements.")
  private boolean time;
  @Option(names = {"-devTest", "--dev-test"},
      hidden = true,
      description = "No version checking will be done clientside when attempting to connect to a daemon. "
        + "This is primarily for connecting to an Eclipse-launched Simplicity Studio or Daemon process (that process will also have to be started with '-Dslc_cli_dev_testing=true'")
    private boolean devTest;
  @Option(names = {"-simplicityStudio", "--simplicity-studio"},
      hidden = true,
      description = "Will allow the daemon to connect to a full version of Simplicity Studio "
        + "(without '-devTest', the versions will still have to match). This is disabled by default as there can be some minor formatting changes in how a full installation generations a project even if the ultimate result is semantically the same.")
    private boolean simplicityStudio;
  /**
   * Hidden British-spelling alias; it forwards to setColor so both spellings set the same
   * noColorArg flag.
   */
  @Option(names = {"-noColour", "--no-colour"}, hidden = true)
    public void setColour(boolean noColour) {
      setColor(noColour);
    }
  @Option(names = {"--noColor", "--no-color"}, description = "Force disable color. If not specified then this will use the default ansi compatibility for the running shell.")
  public void setColor(boolean noColor) {
    noColorArg = noColor;
  }
  @Option(names = "-data",
      hidden = true,
      description = "The eclipse launcher argument that specifies where the workspace should be. The launcher needs to parse this so it can tell where to grab the Eclipse logs from."
    )
    private String workspaceLoc;
  /**
   * Read as seconds by SocketCommunicationThread as the limit for the websocket handshake.
   */
  @Option(names = "--socket-timeout",
      hidden = true,
      description = "Specifies how much time, in seconds, ANY individual web socket connection should take before it decides that the daemon is being unresponsive. "
        + "This does not take into account the fact the system may choose to retry the connection a few times. "
        + "By default, this is ${DEFAULT-VALUE} (seconds)",
    defaultValue = "10")
    private long socketTimeout;
  @Option(names = "--daemon-only",
        description = "This run will ONLY use the daemon. Under normal circumstances, a failure to connect will try to service the call anyway by directly launching SLC. In this mode, the call will just fail "
          + "if the daemon cannot be used for any reason."
    )
  private boolean daemonOnly;
  /**
   * Set only through the two setter-style options above, because picocli calls annotated methods
   * instead of writing to a field.
   */
  private boolean noColorArg;

  /**
   * setupArgs must run first, because the launchers and the export and version helpers read their
   * settings from the context that setupArgs fills.
   */
  @Override
  public Integer call() throws Exception {
    setupArgs();
    ISlcExitCode exitCode = doRunCmd();
    // A null from doRunCmd is turned into the assertion-error exit code, so the caller always gets
    // an integer.
    if (exitCode == null) {
      return SlcExitCodes.ASSERTION_ERROR.exitCode();
    }
    return exitCode.exitCode();
  }

  /**
   * Order sets precedence. With both --export-logs and --version, only the logs are exported, and
   * neither path validates the daemon options.
   */
  private ISlcExitCode doRunCmd() {
    if (TextUtils.hasContent(exportLogs)) {
      return SlcCmdUtils.exportLogs(this.context, exportLogs);
    }
    if (version) {
      return SlcCmdUtils.printVersion(this.context);
    }
    daemonArgs.validate(spec.commandLine());

    return getLauncher().launch();
  }

    /**
     * The -daemon flag alone chooses the launcher type. Because the method is protected, a
     * subclass can supply another launcher.
     */
    protected ISlcLauncher getLauncher() {
      if (daemonArgs.daemon) {
        return new SlcDaemonLauncher(this.context);
      } else {
        return new SlcDirectLauncher(this.context);
      }
    }

  private void setupArgs() {
    // Arguments that picocli did not bind to any option here become the command list forwarded to
    // SLC, and the flags below are appended to the end of it.
    List<String> slcMainCmds = new ArrayList<>(spec.commandLine().getUnmatchedArguments());

    if (noColorArg) {
      spec.commandLine().setColorScheme(CommandLine.Help.defaultColorScheme(CommandLine.Help.Ansi.OFF));
    }
    if (debug) {
      slcMainCmds.add("-debug");
    }
    if (daemonArgs.shutdownDaemon) {
      slcMainCmds.add("daemon-shutdown");
    }
    // Help is not handled by picocli here. The launcher prints its own usage and still forwards
    // --help, so SLC can print its usage as well.
    if (usageHelp) {
      this.context.print(spec.commandLine().getUsageMessage());
      slcMainCmds.add("--help");
    }
    // Colour is on only if it was not turned off and picocli's Ansi detection reports colour for
    // this shell. For example, without --no-color but with output piped, the detection decides and
    // may give false.
    boolean isColor = !noColorArg;
    if (isColor) {
      isColor = spec.commandLine().getHelp().ansi().enabled();
    }
    SlcCliArgs args = new SlcCliArgs(slcMainCmds, time, debug,
            daemonArgs.daemon, daemonArgs.shutdownDaemon,
            daemonArgs.doNotLaunchDaemon, daemonArgs.daemonTimeout, isColor,
            slcCliLocation, slcJavaLocation, this.devTest, this.simplicityStudio,
            noVerify, workspaceLoc, false, this.socketTimeout, daemonOnly);
    this.context.setupArgs(args);
  }
}
