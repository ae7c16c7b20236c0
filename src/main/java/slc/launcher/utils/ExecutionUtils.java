package slc.launcher.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import slc.launcher.context.SlcCliContext;
import slc.launcher.exception.NoDefinedInstallationLocationException;

/**
 * Utils class handling extra execution of processes to support the launching and invoking of slc-cli.jar and slc-daemon.jar arguments for non daemon and daemon instances
 *
 */

public final class ExecutionUtils
{
  private ExecutionUtils()
  {
    
  }
  /**
   * Two threads let one process's stdout and stderr drain at the same time. A second concurrent
   * launch waits for free threads.
   */
  private static final ExecutorService outputRedirectionPool = Executors.newFixedThreadPool(2);

  public static Path defaultWorkingDirectory()
  {
    // The empty path resolves against the JVM's current directory.
    return Path.of("").toAbsolutePath();
  }

  /**
   * Built inside this class, output and error are empty strings unless results were requested.
   */
  public static class ExecutionResults
  {
    public final ISlcExitCode exitCode;
    public final String output;
    public final String error;

    public ExecutionResults(final ISlcExitCode exitCode, final String output, final String error)
    {
      this.exitCode = exitCode;
      this.output = output;
      this.error = error;
    }

    public String output()
    {
      return this.output;
    }

    public String error()
    {
      return this.error;
    }

    public ISlcExitCode exitCode()
    {
      return this.exitCode;
    }

    private ExecutionResults(final int exitCode, final String output, final String error)
    {
      this.exitCode = new CustomSlcExitCode(exitCode);
      this.output = output;
      this.error = error;
    }

    private ExecutionResults(final int exitCode)
    {
      this(exitCode, "", "");
    }
  }

  /**
   * Launches a process for the SLC JAR based on the context provided, using the isDetached flag and returnResults,
   * passing the passed argument array as run parameters.
   *
   * @param context           Context to resolve working directories against.
   * @param detached          If set true, runs a daemon-like isDetached process - JVM will be isDetached from the process.
   *                          If false, runs processing using same console as parent JVM and waits for the
   *                          process to finish, before returning the process exit code.
   * @param returnResults     If set true, the resulting process's output and error results will be stored in the returned ExecutionResults.
   * @param args              A full list constituting the args to the process, as a list. i.e.
   *                          first element basically argument zero
   * @return The results of the process, i.e. the exit code. If isDetached is set true, always returns an ExecutionResults object with exit code 0.
   * @throws IOException if the process could not be started.
   */
  public static ExecutionResults launchSlcProcess(final SlcCliContext context, final boolean detached,
    final boolean returnResults, final List<String> args) throws IOException
  {
    // Setup args, and set working directory to resolve against provided working directory.
    // Output to discard if detached since no results are retrieved regardless of returnResults
    ProcessBuilder builder = new ProcessBuilder(args).directory(context.workingDirectory().toFile());
    if (detached)
    {
      // Nobody reads a detached child's streams, so they are discarded rather than left as pipes
      // that could fill and block the child.
      builder = builder.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
    }
    context.debugPrint("Running: " + args);
    context.debugPrint("This run is " + (detached ? "detached daemon" : "direct"));
    if (!detached)
    {
      // With returnResults the streams stay piped. They must be drained below, or the child can
      // block on a full pipe and waitFor never returns.
      if (!returnResults)
      {
        builder.inheritIO();
      }
    }
    // Run asynchronously in detached mode
    final Process p = builder.start();
    // No wait for detached runs, so 0 only means the process started.
    if (detached)
    {
      // Return empty results - nothing to give really.
      return new ExecutionResults(0);
    }
    // Otherwise, we want to wait and handle the results.
    List<Future<?>> results = List.of();
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    ByteArrayOutputStream error = new ByteArrayOutputStream();
    if (returnResults)
    {
      // Draining starts before waitFor so large output cannot stall the child.
      results = List.of(outputRedirectionPool.submit(() -> transferOutput(p.getInputStream(), output)),
        outputRedirectionPool.submit(() -> transferOutput(p.getErrorStream(), error)));
    }
    try
    {
      // The exit code can arrive before the copy tasks finish, hence the bounded wait below.
      final int exitCode = p.waitFor();
      // if return results, wait for results to be given to output / error streams.
      for (final Future<?> task : results)
      {
        // If the above logic has been done, we can safely assume these tasks will terminate *very* quickly,
        // or within a few seconds.
        task.get(5, TimeUnit.SECONDS);
      }
      if (returnResults)
      {
        // Shouldn't return null streams
        return new ExecutionResults(exitCode, output.toString(), error.toString());
      }
      return new ExecutionResults(exitCode);
    }
    catch (final InterruptedException e)
    {
      // Only an interrupt kills the child. On the other two failures the process has already
      // exited.
      context.debugPrint("Process launch was interrupted. Killing the process and exiting...");
      p.destroyForcibly();
    }
    catch (final ExecutionException e)
    {
      context.debugPrint("Issue with input/output/error redirection tasks ability to complete: " + e.getLocalizedMessage(), e);
    }
    catch (final TimeoutException e)
    {
      context.debugPrint("Timed out waiting for input/output/error redirection after process ended: " + e.getLocalizedMessage(), e);
    }
    // Every failure path reports COMMAND_INTERRUPTED with empty output, even when the process
    // itself exited.
    return new ExecutionResults(SlcExitCodes.COMMAND_INTERRUPTED, "", "");
  }

  /**
   * Copies until the child closes the stream. A read error stops the copy quietly, keeping
   * whatever was copied so far.
   */
  private static void transferOutput(final InputStream input, final OutputStream output)
  {
    try
    {
      input.transferTo(output);
    }
    catch (final IOException e)
    {
      // ignore, nothing we can do about this.
    }
  }

  /**
   * Logs output and returns working directory as context home if some unexpected thing occurs.
   *
   * @return Home of execution (if possible) or working directory if it was not possible to get listed installation
   *         location.
   */
  public static Path executionHome(final ISlcLogger logger)
  {
    Path home = null;
    try
    {
      home = calculateInstallationDirectory();
    }
    catch (final NoDefinedInstallationLocationException e)
    {
      home = defaultWorkingDirectory();
      logger.log(ISlcLogger.SlcLogging.WARNING, "Falling back to working directory: " + home + " due to being unable to determine .jar home. " + e.getMessage(), e);
    }
    assert home != null : "Home should had been set in try or catch.";
    return home;
  }

  /**
   * Determines the installation directory from the SLC CLI launcher code source. If not possible, throws an exception in order to identify the issue.
   *
   * @return Parent directory of the code source location, if valid.
   * @throws NoDefinedInstallationLocationException if code source is not defined or being used to launch in a remote location (e.g. an IDE, not from .jar file)
   */
  private static Path calculateInstallationDirectory() throws NoDefinedInstallationLocationException
  {
    try
    {
      final CodeSource source = ExecutionUtils.class.getProtectionDomain().getCodeSource();
      if (source == null)
      {
        throw new NoDefinedInstallationLocationException("This launcher is not being run from a context where it has a defined installation location.");
      }
      // For a jar this is the folder holding it. For a classes directory it is that directory's
      // parent.
      return Path.of(source.getLocation().toURI()).getParent();
    }
    catch (final SecurityException e)
    {
      throw new NoDefinedInstallationLocationException("Cannot access information on installation location due to: " + e.getLocalizedMessage(), e);
    }
    catch (final URISyntaxException e)
    {
      throw new NoDefinedInstallationLocationException("Unexpected URI translation error: " + e.getLocalizedMessage(), e);
    }
  }
}
