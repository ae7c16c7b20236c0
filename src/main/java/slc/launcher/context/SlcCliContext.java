/*
 * Bundles the working directory, installation directory, logger and current arguments that
 * launcher code passes around. String paths are resolved against one of the two directories, and
 * print methods send messages to the logger at a level, appending a line separator. Arguments are
 * set after construction through setupArgs, which also pushes their debug flag into the logger, so
 * args() returns null until it is called. newContextWithDifferentArgs forks a context with a
 * copied logger, so the new args' debug setting leaves the original logger alone.
 */
package slc.launcher.context;

import com.pelnelio.java.utils.FileUtils;

import java.nio.file.Path;

import slc.launcher.utils.ISlcLogger;
import slc.launcher.utils.ISlcLogger.SlcLogging;

public class SlcCliContext
{
  private final Path workingDirectory;
  private final Path installationDirectory;
  private final ISlcLogger logger;
  private SlcCliArgs args;

  public SlcCliContext(final Path workingDirectory, final Path installationDirectory, final ISlcLogger logger)
  {
    this.workingDirectory = workingDirectory;
    this.installationDirectory = installationDirectory;
    this.logger = logger;
  }

  /**
   * Creates copy of current context with new passed in args.
   *
   * @param args - new set of args to set up.
   * @return new copy of context with all previously set immutable objects set (e.g. logger) but args from passed param.
   */
  public SlcCliContext newContextWithDifferentArgs(final SlcCliArgs args)
  {
    final ISlcLogger modifiedLogger = this.logger.copy();
    final SlcCliContext newContext = new SlcCliContext(this.workingDirectory, this.installationDirectory, modifiedLogger);
    newContext.setupArgs(args);
    return newContext;
  }

  public Path resolveInstallationPath(final String path)
  {
    return FileUtils.resolve(this.installationDirectory, path);
  }

  public Path resolvePath(final String path)
  {
    return FileUtils.resolve(this.workingDirectory, path);
  }

  public Path workingDirectory()
  {
    return this.workingDirectory;
  }

  public void debugPrint(final String output)
  {
    this.debugPrint(output, null);
  }

  public void debugPrint(final String output, final Throwable t)
  {
    // Debug text gets a separator here and another in log, so each debug message is followed by a
    // blank line.
    this.log(SlcLogging.DEBUG, output + System.lineSeparator(), t);
  }

  public void print(final String output)
  {
    this.print(output, null);
  }

  public void print(final String output, final Throwable t)
  {
    this.log(SlcLogging.OUTPUT, output, t);
  }

  public int runningFileTimeout()
  {
    return -1;
  }

  public void printErr(final String error)
  {
    this.printErr(error, null);
  }

  public void printErr(final String error, final Throwable t)
  {
    this.log(SlcLogging.ERROR, error, t);
  }

  /**
   * Output extended content directly to output stream without any logger prefixes / meta-content.
   */
  public void printExact(final String output)
  {
    // Unlike print, this skips log and adds no line separator, so the text reaches the logger
    // exactly as given.
    this.logger.log(SlcLogging.OUTPUT, output, null);
  }

  private void log(final SlcLogging lvl, final String message, final Throwable t)
  {
    this.logger.log(lvl, message + System.lineSeparator(), t);
  }

  public SlcTimer timer(final String message)
  {
    return SlcTimer.create(this, message);
  }

  public SlcCliArgs args()
  {
    return this.args;
  }

  public SlcCliContext setupArgs(final SlcCliArgs args)
  {
    // The debug flag reaches the logger before the args are stored, and a null args throws a
    // NullPointerException here.
    this.logger.updateDebug(args.debug);
    this.args = args;
    return this;
  }

  public ISlcLogger logger()
  {
    return this.logger;
  }
}
