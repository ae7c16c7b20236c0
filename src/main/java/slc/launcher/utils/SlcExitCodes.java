/*
 * Lists the launcher's named exit codes: zero for success and a distinct negative number for each
 * kind of failure. toString prints, for example, "GENERAL_ERROR - -1".
 */
package slc.launcher.utils;

public enum SlcExitCodes implements ISlcExitCode
{
  EXIT_OK(0),
  GENERAL_ERROR(-1),
  MISSING_SLC_BINARY(-2),
  MISSING_SLC_DAEMON(-3),
  INVALID_FORMAT(-4),
  COMMAND_INTERRUPTED(-5),
  ASSERTION_ERROR(-6),
  DAEMON_TIMEOUT(-7),
  INVALID_SYSTEM_STATE(-8);

  private final int exitCode;

  private SlcExitCodes(final int exitCode)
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
    return this.name() + " - " + this.exitCode;
  }
}
