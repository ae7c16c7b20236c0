/*
 * Unchecked exception that carries an exit code alongside its message and optional cause, so a
 * catcher can read the code through exitCode().
 */
package slc.launcher.utils;

public class SlcLauncherException extends RuntimeException
{
  private static final long serialVersionUID = 4494242349181200914L;

  private final ISlcExitCode exitCode;

  public SlcLauncherException(final String message, final ISlcExitCode exitCode)
  {
    super(message);
    this.exitCode = exitCode;
  }

  public SlcLauncherException(final String message, final Throwable cause, final ISlcExitCode exitCode)
  {
    super(message, cause);
    this.exitCode = exitCode;
  }

  public ISlcExitCode exitCode()
  {
    return this.exitCode;
  }
}
