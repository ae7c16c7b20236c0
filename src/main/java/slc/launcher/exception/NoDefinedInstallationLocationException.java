package slc.launcher.exception;

/**
 * Thrown if there is an issue getting the location of the slc cli installation (e.g. if not running from a jar context).
 */
public final class NoDefinedInstallationLocationException extends Exception
{
  private static final long serialVersionUID = -143863070690406630L;

  public NoDefinedInstallationLocationException(final String message, final Throwable cause)
  {
    super(message, cause);
  }

  public NoDefinedInstallationLocationException(final String message)
  {
    super(message);
  }
}
