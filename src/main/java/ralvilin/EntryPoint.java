package ralvilin;

import slc.launcher.SlcCmdRunner;
import slc.launcher.instrumented.JavaLauncherTelemetryUtils;

/** Entry point for slc_cli Java process. */
public class EntryPoint {
  /**
   * Main function.
   *
   * @param args cmd line args.
   */
  public static void main(String[] args) {
    JavaLauncherTelemetryUtils.enableOtIfRequested();
    int errorCode = new SlcCmdRunner().run(args);
    // Shutdown must come before System.exit, which never returns; it is skipped if run throws.
    JavaLauncherTelemetryUtils.shutdown();
    System.exit(errorCode);
  }
}
