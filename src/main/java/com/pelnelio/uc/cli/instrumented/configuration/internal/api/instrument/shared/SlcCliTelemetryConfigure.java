package com.pelnelio.uc.cli.instrumented.configuration.internal.api.instrument.shared;

import com.pelnelio.java.utils.log.ILogger;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.autoconfigure.AutoConfiguredOpenTelemetrySdk;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Enable or disable Open Telemetry
 */
public final class SlcCliTelemetryConfigure {
    public static final String OPENTELEMETRY_CONTEXT_PREFIX = "slc.ot.context";
    /**
     * Resolves to "slc.ot.context.parentid".
     */
    public static final String OPENTELEMETRY_CONTEXT_PARENT_TRACE = OPENTELEMETRY_CONTEXT_PREFIX + ".parentid";

    private SlcCliTelemetryConfigure() {}

    /*
    * JUNIT stubbing
    */
    private static Function<String, String> environmentVariableAccessor = envVar -> System.getenv().getOrDefault(envVar, "false");
    private static final String OTEL_AUTOCONF_ENABLE_PROP = "otel.java.global.autoconfigure.enabled";
    private static final String OTEL_AUTOCONF_ENABLE_ENV = "OTEL_JAVA_GLOBAL_AUTOCONFIGURE_ENABLED";

    /**
     * Configure SLC-CLI core, library usage.
     * @param logger SLC-CLI logger.
     */
    public static OpenTelemetry initialiseForSlcCliCore(ILogger logger) {
        // Always the same instance. It is built on the first call, and the logger plays no part in
        // it.
        return OpenTelemetrySingletonHolder.autoSdk;
    }

    /* Singleton pattern, do minimal work */
    private static final class OpenTelemetrySingletonHolder {
        /**
         * Class initialisation runs this once, on first access, under the JVM's class-init
         * locking. Later property or environment changes have no effect on it.
         */
        private static final OpenTelemetry autoSdk = internalDetermineAutoSdk();
    }

    /* The auto-configuration may or may not be permitted
     * Examine Open Telemetry system property OR environment determining the behaviour
     */
    public static OpenTelemetry internalDetermineAutoSdk() {
        // Take no chances, only call autoconfigure when user specifically requests it
        if (isOtEnabled()) {
            // The SDK is not registered as GlobalOpenTelemetry, so callers must use this returned
            // instance.
            return AutoConfiguredOpenTelemetrySdk.builder()
                    .setResultAsGlobal(false)
                    .build()
                    .getOpenTelemetrySdk();
        } else {
            // Every tracer and meter from this does nothing. shutdown skips it, since it is no
            // OpenTelemetrySdk.
            return OpenTelemetry.noop();
        }
    }

    /**
     * The system property takes precedence over the environment variable.
     *
     * @return true if auto-configuration is enabled
     */
    public static boolean isOtEnabled() {
        // IDE etal., arguments, system Java VM arguments
        String systemProp = System.getProperty(OTEL_AUTOCONF_ENABLE_PROP);
        if (systemProp != null) {
            // Any set value other than "true" (case-insensitive) disables, and the environment
            // variable is then not consulted.
            return Boolean.parseBoolean(systemProp);
        }
        // fall back to the environment variable
        systemProp = environmentVariableAccessor.apply(OTEL_AUTOCONF_ENABLE_ENV);
        // If the variable is unset, the default accessor yields "false".
        return Boolean.parseBoolean(systemProp);
    }

    /**
     * NOP error handling. Being more strict does not make sense.
     * @param telemetry the Open Telemetry instance providing the propagators
     * @param payload the payload to extract from
     * @param retrieval the retrieval of the opentelemetry context fields
     * @return extracted Open Telemetry trace
     * @param <T> the payload type
     */
    public static <T> Context extractContext(OpenTelemetry telemetry, T payload, TextMapGetter<T> retrieval) {
        if (retrieval != null) {
            // Missing or unparsable fields leave the current context as the result.
            return telemetry.getPropagators().getTextMapPropagator().extract(Context.current(), payload, retrieval);
        } else {
            // With no getter, the current context is returned unchanged.
            return Context.current();
        }
    }

    public static void shutdown(OpenTelemetry tel) {
        if (tel instanceof OpenTelemetrySdk telSdk) {
            // Each provider waits up to 2 seconds, so up to about 6 seconds in all. A timeout does
            // not stop the next provider's shutdown.
            telSdk.getSdkLoggerProvider().shutdown().join(2, TimeUnit.SECONDS);
            telSdk.getSdkTracerProvider().shutdown().join(2, TimeUnit.SECONDS);
            telSdk.getSdkMeterProvider().shutdown().join(2, TimeUnit.SECONDS);
        }
    }

    /* JUNIT Access, stub the environment variable */
    public static void junitStubEnvAccessor(Function<String, String> alt) {
        // Affects later isOtEnabled calls, but not a singleton that was already built.
        environmentVariableAccessor = alt;
    }
}
