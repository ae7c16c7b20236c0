package slc.launcher.utils;

import com.pelnelio.java.utils.log.ILogger;
import com.pelnelio.uc.cli.internal.daemon.shared.IInfoTracer;

import java.io.PrintStream;

public interface ISlcLogger extends IInfoTracer
{
  enum SlcLogging
  {
    ERROR, WARNING, OUTPUT, DEBUG, TRACE
  }

  /**
   * Updates logger with debug status.
   * @param debug - If enabled for debug
   */
  void updateDebug(boolean debug);

  void log(SlcLogging lvl, String message, Throwable t);

  PrintStream out();

  PrintStream err();

  default ILogger toLogger()
  {
    return (siSeverity, content, throwable) -> {
      SlcLogging logLvl;
      // A switch on a null enum throws, so null severities are dropped first.
      if (siSeverity == null)
      {
        return;
      }
      switch (siSeverity)
      {
        case ERROR:
          logLvl = SlcLogging.ERROR;
          break;
        case WARNING:
          // WARNING maps to OUTPUT, so it is shown without debug mode.
          logLvl = SlcLogging.OUTPUT;
          break;
        case INFO:
          // INFO is shown only in debug mode.
          logLvl = SlcLogging.DEBUG;
          break;
        // Any other severity is dropped.
        default:
          return;
      }
      this.log(logLvl, content, throwable);
    };
  }

  /**
   * Makes a copy of this logger with same settings, but current values disjoint from it
   * @return - Disjoint copy of this logger.
   */
  public ISlcLogger copy();
}
