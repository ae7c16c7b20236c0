/*
 * Keeps one process-wide OpenTelemetry instance for the launcher, a no-op one by default. It is
 * replaced with a configured instance only when the system property named by OT_ENABLED parses as
 * true. Callers enable it early, get tracers from it, and inject the current trace context into
 * JVM argument lists or JSON payloads. Each injection re-checks the property, so it does nothing
 * while telemetry is off.
 */
package slc.launcher.instrumented;

import com.pelnelio.uc.cli.instrumented.configuration.internal.api.instrument.shared.JavaVMArgumentSetter;
import com.pelnelio.uc.cli.instrumented.configuration.internal.api.instrument.shared.JsonPayloadArgumentSetter;
import com.pelnelio.uc.cli.instrumented.configuration.internal.api.instrument.shared.SlcCliTelemetryConfigure;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;

import java.util.List;

import org.json.JSONObject;

import slc.launcher.utils.SlcDefaultLogger;

public final class JavaLauncherTelemetryUtils 
{
  private JavaLauncherTelemetryUtils(){}
  public static String OT_ENABLED = "slc.launcher.ot.enabled";
  private static final String PRIMARY_NAME = "launcher-core";
  private static OpenTelemetry launcherTelemetry = OpenTelemetry.noop();

  public static boolean isOtEnabled()
  {
    // parseBoolean is true only for "true" in any letter case, and an unset property gives null
    // and so false.
    return Boolean.parseBoolean(System.getProperty(OT_ENABLED));
  }

  public static void enableOtIfRequested()
  {
    if (!isOtEnabled()) { return; }
    final SlcDefaultLogger logger = SlcDefaultLogger.instance();
    final OpenTelemetry ot = SlcCliTelemetryConfigure.initialiseForSlcCliCore(logger.toLogger());
    injectOpenTelemetryInstance(ot);
  }

  private static void injectOpenTelemetryInstance(final OpenTelemetry telemetry)
  {
    launcherTelemetry = telemetry;
  }

  public static Tracer launcherCoreTracer()
  {
    // Each call builds a tracer from whichever instance is current, so a tracer fetched before
    // enableOtIfRequested comes from the no-op provider.
    return launcherTelemetry.getTracerProvider().tracerBuilder(PRIMARY_NAME).build();
  }

  public static OpenTelemetry openTelemetry()
  {
    return launcherTelemetry;
  }

  public static void shutdown()
  {
    SlcCliTelemetryConfigure.shutdown(launcherTelemetry);
  }

  public static void injectContextInArgs(final List<String> args)
  {
    if (!isOtEnabled()) { return; }
    launcherTelemetry.getPropagators().getTextMapPropagator().inject(Context.current(), args, JavaVMArgumentSetter.instance());
  }

  public static void injectContextInJson(final JSONObject payload)
  {
    if (!isOtEnabled()) { return; }
    launcherTelemetry.getPropagators().getTextMapPropagator().inject(Context.current(), payload, JsonPayloadArgumentSetter.instance());
  }
}
