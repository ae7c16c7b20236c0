/*
 * Measures wall-clock time for a labelled step and prints it when done is called, but only with
 * the time option on. Otherwise create returns a shared inert timer whose null context makes done
 * do nothing.
 */
package slc.launcher.context;

public final class SlcTimer
{
  private static final SlcTimer EMPTY = new SlcTimer(null, null);
  private final SlcCliContext context;
  private final String message;
  private final long startTime;

  public static SlcTimer create(final SlcCliContext context, final String message)
  {
    if (!context.args().time)
    {
      return EMPTY;
    }
    return new SlcTimer(context, message);
  }

  private SlcTimer(final SlcCliContext context, final String message)
  {
    this.context = context;
    this.message = message;
    this.startTime = System.currentTimeMillis();
  }

  public void done()
  {
    if (this.context == null)
    {
      return;
    }
    this.context.print(this.message + " - " + (System.currentTimeMillis() - this.startTime) + "ms");
  }
}
