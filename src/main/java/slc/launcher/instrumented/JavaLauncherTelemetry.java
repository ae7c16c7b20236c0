/*
 * Holds the span name for the launcher's execution trace.
 */
package slc.launcher.instrumented;

public final class JavaLauncherTelemetry 
{
  public static final String SPAN_LAUNCHER_EXECUTION = "java-launcher-execution";
}
