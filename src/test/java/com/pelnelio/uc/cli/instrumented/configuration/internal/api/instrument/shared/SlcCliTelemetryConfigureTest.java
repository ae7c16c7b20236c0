/*
 * Tests SlcCliTelemetryConfigure, which decides whether OpenTelemetry global autoconfiguration is
 * on and pulls a trace context out of a carrier. A fixed sampled SpanContext is injected with the
 * W3C propagator into either a list of JVM arguments or a JSON payload. It is then read back with
 * the matching getter to check that the trace and span ids survive the round trip. restore clears
 * the touched system properties and puts back an environment accessor over the real environment,
 * defaulting to "false".
 */
package com.pelnelio.uc.cli.instrumented.configuration.internal.api.instrument.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.api.trace.TraceState;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.ContextPropagators;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SlcCliTelemetryConfigureTest {
	/**
	 * The system property checked first; the environment variable used in
	 * theSystemPropertyComesBeforeTheEnvironment is the same name upper-cased with underscores.
	 */
	private static final String SWITCH = "otel.java.global.autoconfigure.enabled";
	private static final OpenTelemetry TELEMETRY = OpenTelemetry
			.propagating(ContextPropagators.create(W3CTraceContextPropagator.getInstance()));
	private static final SpanContext SPAN = SpanContext.create("0af7651916cd43dd8448eb211c80319c", "b7c831c35306241b",
			TraceFlags.getSampled(), TraceState.getDefault());

	@AfterEach
	void restore() {
		System.clearProperty(SWITCH);
		System.clearProperty("traceparent");
		// The accessor is static state in SlcCliTelemetryConfigure, so it must be reset after each
		// test.
		SlcCliTelemetryConfigure.junitStubEnvAccessor(v -> System.getenv().getOrDefault(v, "false"));
	}

	@Test
	void theSystemPropertyComesBeforeTheEnvironment() {
		// With no property set, the environment's "true" enables telemetry. A property of "false"
		// then overrides it, and "TRUE" enables even with the environment saying false, so the
		// property is compared without regard to case.
		SlcCliTelemetryConfigure.junitStubEnvAccessor(v -> "OTEL_JAVA_GLOBAL_AUTOCONFIGURE_ENABLED".equals(v) ? "true" : null);
		assertTrue(SlcCliTelemetryConfigure.isOtEnabled());
		System.setProperty(SWITCH, "false");
		assertFalse(SlcCliTelemetryConfigure.isOtEnabled());
		SlcCliTelemetryConfigure.junitStubEnvAccessor(v -> "false");
		System.setProperty(SWITCH, "TRUE");
		assertTrue(SlcCliTelemetryConfigure.isOtEnabled());
	}

	@Test
	void vmArgumentsCarryTheContextToTheSystemProperties() {
		List<String> args = new ArrayList<>();
		// The setter turns each propagated header into a -D VM argument. The traceparent value is
		// version, trace id, span id and flags joined by '-', with 01 from the sampled flag.
		TELEMETRY.getPropagators().getTextMapPropagator().inject(Context.root().with(Span.wrap(SPAN)), args,
				JavaVMArgumentSetter.instance());
		assertEquals(List.of("-Dtraceparent=00-0af7651916cd43dd8448eb211c80319c-b7c831c35306241b-01"), args);

		// Stripping "-D" and splitting at the first '=' sets the same system property a launched
		// VM would get. The VM-argument getter reads it from system properties, so the carrier
		// passed is null.
		String[] property = args.get(0).substring(2).split("=", 2);
		System.setProperty(property[0], property[1]);
		Context extracted = SlcCliTelemetryConfigure.extractContext(TELEMETRY, null, JavaVMArgumentGetter.instance());
		assertEquals(SPAN.getTraceId(), Span.fromContext(extracted).getSpanContext().getTraceId());
		assertEquals(SPAN.getSpanId(), Span.fromContext(extracted).getSpanContext().getSpanId());
	}

	@Test
	void aJsonPayloadCarriesTheContext() {
		JSONObject payload = new JSONObject().put("action", "command");
		TELEMETRY.getPropagators().getTextMapPropagator().inject(Context.root().with(Span.wrap(SPAN)), payload,
				JsonPayloadArgumentSetter.instance());
		// The JSON setter stores the header as a top-level string key next to the existing
		// "action" key.
		assertEquals("00-0af7651916cd43dd8448eb211c80319c-b7c831c35306241b-01", payload.getString("traceparent"));

		Context extracted = SlcCliTelemetryConfigure.extractContext(TELEMETRY, payload, JsonPayloadArgumentGetter.instance());
		assertEquals(SPAN.getTraceId(), Span.fromContext(extracted).getSpanContext().getTraceId());
		// An empty payload has no traceparent, so extraction yields a context whose span context
		// is not valid.
		assertFalse(Span.fromContext(SlcCliTelemetryConfigure.extractContext(TELEMETRY, new JSONObject(),
				JsonPayloadArgumentGetter.instance())).getSpanContext().isValid());
	}

	@Test
	void withoutAGetterTheCurrentContextIsKept() {
		// A null getter skips extraction and returns Context.current() itself, the same instance.
		assertSame(Context.current(), SlcCliTelemetryConfigure.extractContext(TELEMETRY, "payload", null));
	}
}
