package com.pelnelio.uc.cli.instrumented.configuration.internal.api.instrument.shared;

import io.opentelemetry.context.propagation.TextMapSetter;

import org.json.JSONObject;

/**
 * Add a traceparent etc field as a JSON payload parameter.
 *
 * Example:
 * <pre>
 *  {
 *      ...
 *      "traceparent": "abc123"
 *  }
 * </pre>
 */
public final class JsonPayloadArgumentSetter implements TextMapSetter<JSONObject> {
    @Override
    public void set(JSONObject json, String key, String value) {
        // put replaces any earlier value under the key, so repeated injection keeps only the last
        // value.
        json.put(key, value);
    }

    public static JsonPayloadArgumentSetter instance() {
        return INSTANCE;
    }

    private static final JsonPayloadArgumentSetter INSTANCE = new JsonPayloadArgumentSetter();
}
