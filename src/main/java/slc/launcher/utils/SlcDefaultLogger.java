/*
 * Writes launcher messages to standard output or standard error, chosen by level, and drops debug
 * and trace messages unless the debug flag is on. Exceptions are appended as their message, with
 * the full trace text added only in debug mode. instance() returns one shared logger. copy creates
 * a separate logger with the same flag, so calling updateDebug on one leaves the other unchanged.
 */
package slc.launcher.utils;

import com.pelnelio.java.utils.ExceptionUtils;

import java.io.PrintStream;
import java.util.function.Supplier;

public class SlcDefaultLogger implements ISlcLogger
{
  private boolean debug;

  public SlcDefaultLogger()
  {

  }

  private SlcDefaultLogger(final boolean debug)
  {
    this.debug = debug;
  }

  // Shared default logger instance.
  private static SlcDefaultLogger INSTANCE = new SlcDefaultLogger();

  public static SlcDefaultLogger instance()
  {
    // Shared singleton: do not use this instance to modify state.
    return INSTANCE;
  }

  @Override
  public void updateDebug(final boolean debug)
  {
    this.debug = debug;
  }

  @Override
  public void daemonLog(final Supplier<String> information)
  {
    this.log(SlcLogging.DEBUG, " - Launcher - " + information.get() + System.lineSeparator(), null);
  }

  @Override
  public void log(final SlcLogging logLvl, final String message, final Throwable t)
  {
    final PrintStream ps = this.loggerFor(logLvl);
    if (ps == null)
    {
      return;
    }
    ps.print(this.formatException(message, t));
  }

  private String formatException(final String error, final Throwable t)
  {
    if (t == null)
    {
      return error;
    }

    final StringBuilder sb = new StringBuilder(error);
    // For example, "Failed" with an exception whose message is "denied" prints "Failed", a line
    // separator, then " - denied".
    sb.append(System.lineSeparator()).append(" - ").append(t.getMessage());

    if (this.debug)
    {
      sb.append(System.lineSeparator()).append(ExceptionUtils.exceptionToString(t));
    }
    return sb.toString();
  }

  private PrintStream loggerFor(final SlcLogging logLvl)
  {
    switch (logLvl)
    {
      case DEBUG:
      case TRACE:
        // With debug on, DEBUG and TRACE fall through to the OUTPUT case and print on standard
        // output.
        if (!this.debug)
        {
          return null;
        }
      case OUTPUT:
      case WARNING:
        return this.out();
      case ERROR:
        return this.err();
      default:
        return null;
    }
  }

  @Override
  public PrintStream out()
  {
    return System.out;
  }

  @Override
  public PrintStream err()
  {
    return System.err;
  }

  @Override
  public SlcDefaultLogger copy()
  {
    return new SlcDefaultLogger(this.debug);
  }
}
