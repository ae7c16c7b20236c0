package com.pelnelio.uc.cli.instrumented.configuration.internal.api.instrument.shared;

import io.opentelemetry.context.propagation.TextMapGetter;

import java.util.List;

/**
 * Fetch a traceparent etc field into ot.context as a Java VM argument parameter.
 * System property example:
 * <pre>
 * -Dtraceparent=00-284cf516b1a6ab88aaf47cd24ff40087-a7739a8b99bf7bdd-01
 * </pre>
 */
public final class JavaVMArgumentGetter implements TextMapGetter<Void> {
    @Override
    public String get(Void nothing, String key) {
        // Returns null when no -D property of that name was given; the propagator then treats the
        // field as absent.
        return System.getProperty(key);
    }

    @Override
    public Iterable<String> keys(Void nothing) {
        // Only these two trace-context keys are offered, whatever other system properties are set.
        return List.of("traceparent", "tracestate");
    }

    private static JavaVMArgumentGetter INSTANCE = new JavaVMArgumentGetter();

    public static JavaVMArgumentGetter instance() {
        return INSTANCE;
    }
}
