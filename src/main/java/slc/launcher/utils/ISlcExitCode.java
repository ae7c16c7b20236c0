package slc.launcher.utils;

/**
 * Exit codes for slc cli launcher and slc cli core to exit through.
 * Note: Certain exit codes are reserved and only for the launcher, while some specified by cli core, these lists MUST have no intersection. 
 *
 */
public interface ISlcExitCode
{  
  /**
   * SlcExitCodes uses 0 for success and -1 to -8 for launcher failures.
   */
  int exitCode();
}
