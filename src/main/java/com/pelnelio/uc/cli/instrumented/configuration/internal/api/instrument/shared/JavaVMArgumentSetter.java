package com.pelnelio.uc.cli.instrumented.configuration.internal.api.instrument.shared;

import io.opentelemetry.context.propagation.TextMapSetter;

import java.util.List;

/**
 * Add a traceparent etc field as a Java VM argument parameter.
 * Example: "-Dsilabs.context=foobar"
 */
public final class JavaVMArgumentSetter implements TextMapSetter<List<String>> {
    @Override
    public void set(List<String> args, String key, String value) {
        // Each call appends a new argument, so setting one key twice leaves two entries. The value
        // is neither quoted nor escaped.
        args.add("-D" + key + "=" + value);
    }

    private static final JavaVMArgumentSetter INSTANCE = new JavaVMArgumentSetter();

    public static JavaVMArgumentSetter instance() {
        return INSTANCE;
    }
}
