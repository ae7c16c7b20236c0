package slc.launcher.utils;

/**
 * Rather than have all of the exit codes defined explicitly in the exit codes enum,
 * using the enum for more common exit codes and anything custom simply defined with this class.
 */
public final class CustomSlcExitCode implements ISlcExitCode
{
  private final int exitCode;

  /**
   * Any int is accepted. Nothing checks it against the values in SlcExitCodes.
   */
  public CustomSlcExitCode(final int exitCode)
  {
    this.exitCode = exitCode;
  }

  @Override
  public int exitCode()
  {
    return this.exitCode;
  }

  @Override
  public String toString()
  {
    return "Custom - " + this.exitCode;
  }
}
