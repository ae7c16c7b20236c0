/*
 * Reads trace context fields from a JSON object for an OpenTelemetry propagator, which asks for
 * traceparent and tracestate by key; a missing key yields null.
 */
package com.pelnelio.uc.cli.instrumented.configuration.internal.api.instrument.shared;

import io.opentelemetry.context.propagation.TextMapGetter;

import java.util.List;

import org.json.JSONObject;

/**
 * Fetch a traceparent etc field into ot.context - from a JSON payload looked like:
 *  <pre>
 *   {"traceparent": "00-de7f0e623fe5330f71ab55022f78b63c-21e120fb8b5f534e-00"}
 *  </pre>
 */
public final class JsonPayloadArgumentGetter implements TextMapGetter<JSONObject> {
    @Override
    public String get(JSONObject payload, String key) {
        if (payload.has(key)) {
            // A non-string value, such as a number, is returned as its text form rather than
            // rejected.
            return String.valueOf(payload.get(key));
        } else {
            return null;
        }
    }

    @Override
    public Iterable<String> keys(JSONObject payload) {
        return List.of("traceparent", "tracestate");
    }

    public static JsonPayloadArgumentGetter instance() {
        return INSTANCE;
    }

    private static JsonPayloadArgumentGetter INSTANCE = new JsonPayloadArgumentGetter();
}
