/*
 * Holds the launcher's parsed command-line options as public final fields, set once by the
 * constructor and then only read. The one derived value is hasDaemonTimeout, taken from the
 * timeout sentinel. directCallFromExisting builds a second instance for running new commands
 * directly, keeping output and location settings while switching the daemon and test flags off.
 */
package slc.launcher.context;

import java.util.List;

public class SlcCliArgs
{
  public final List<String> slcCmds;
  public final boolean debug;
  public final boolean time;
  // If the user invoked launching the daemon
  public final boolean daemon;
  public final boolean shutdownDaemon;
  public final boolean doNotLaunchDaemon;
  public final int daemonTimeout;
  public final boolean hasDaemonTimeout;
  public final long socketTimeout;
  public final boolean daemonOnly;
  public final boolean isColor;

  // Advanced arguments
  public final String slcCliLocation;
  public final String slcJavaLocation;

  public final boolean devTest;
  public final boolean simplicityStudio;

  public final boolean noVerify;

  public final String workspaceLoc;

  public final boolean ignoreTerminalWidth;

  public SlcCliArgs(final List<String> slcCmds, final boolean time, final boolean debug, final boolean daemon, final boolean shutdownDaemon,
    final boolean doNotLaunchDaemon, final int daemonTimeout, final boolean isColor, final String slcCliLocation,
    final String slcJavaLocation, final boolean devTest, final boolean simplicityStudio, final boolean noVerify, final String workspaceLoc,
    final boolean ignoreTerminalWidth, final long socketTimeout, final boolean daemonOnly)
  {
    this.slcCmds = slcCmds;
    this.debug = debug;
    this.time = time;
    this.daemon = daemon;
    this.shutdownDaemon = shutdownDaemon;
    this.doNotLaunchDaemon = doNotLaunchDaemon;
    this.daemonTimeout = daemonTimeout;
    // A value of -1 means no timeout was given. For example, 30 gives true and -1 gives false, and
    // any other negative value also counts as given.
    this.hasDaemonTimeout = daemonTimeout != -1;
    this.isColor = isColor;
    this.slcCliLocation = slcCliLocation;
    this.slcJavaLocation = slcJavaLocation;
    this.devTest = devTest;
    this.simplicityStudio = simplicityStudio;
    this.noVerify = noVerify;
    this.workspaceLoc = workspaceLoc;
    this.ignoreTerminalWidth = ignoreTerminalWidth;
    this.socketTimeout = socketTimeout;
    this.daemonOnly = daemonOnly;
  }

  public SlcCliArgs directCallFromExisting(final List<String> newCmds)
  {
    // The daemon, shutdown, no-launch, devTest, simplicityStudio and noVerify flags are forced
    // false. The timeout becomes 0, so hasDaemonTimeout is true in the copy. Timing, debug,
    // colour, locations, workspace, terminal width, socket timeout and daemonOnly carry over.
    return new SlcCliArgs(newCmds, this.time, this.debug, false, false, false, 0, this.isColor, this.slcCliLocation, this.slcJavaLocation, false,
      false, false, this.workspaceLoc, this.ignoreTerminalWidth, this.socketTimeout, this.daemonOnly);
  }
}
