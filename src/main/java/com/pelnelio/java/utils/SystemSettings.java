/*
 * Each constant is a named setting resolved on every read in a fixed order: Java system property,
 * then environment variable, then a value stored with set(), then the built-in default. isSet()
 * reads the resolved value as a boolean through LangUtilities.parseBoolean. value() returns it as
 * text. The static apackEnginePathOverride uses the same property-then-environment lookup with
 * names built from an engine name.
 */
package com.pelnelio.java.utils;

import java.util.Locale;

public enum SystemSettings {

	DEVICE_SCAN_DISABLE("STUDIO_DEVICE_SCAN_DISABLE", "studio.deviceScanDisable", false),

	WINE_LOCATION("STUDIO_WINE_LOCATION", "studio.wineLocation", null),

	RUN_LONG_UNIT_TESTS("RUN_LONG_UNIT_TESTS", "studio.runLongUnitTests", false),

	DISABLE_STUDIO_DATA_CACHING("DISABLE_STUDIO_DATA_CACHING", "studio.disableDataCaching", false),

	DISABLE_UC_SLCC_CACHE("DISABLE_UC_SLCC_CACHE", "studio.uc.disable_slcc_cache", false),

	MAKE_LOCATION("STUDIO_MAKE_LOCATION", "studio.makeLocation", ""),

	DISABLE_LEGACY_STACKS("DISABLE_LEGACY_STACKS", "studio.disableLegacyStacks", false),

	SI_APACK_LOCATION("SI_APACK_LOCK_DIR", "studio.siApackLockDir", "~/.si_apack"),

	ADAPTER_PACK_PATH("STUDIO_ADAPTER_PACK_PATH", "studio.adapterPackPath", ""),

	ADAPTER_PACK_LOG("STUDIO_ADAPTER_PACK_LOG", "studio.adapterPackLog", ""),

	FAKE_PROPERTIES_PATH_ALLOWED("FAKE_PROPERTIES_PATH_ALLOWED", "studio.fakePropertiesPathAllowed", false),

	DISABLE_REPO_MANAGEMENT("DISABLE_REPO_MANAGEMENT", "studio.disableRepoManagement", false);

	private final String environmentVariable;
	private final String javaSystemProperty;

	private final Object defaultValue;
	/**
	 * Mutable, and there is one per constant, so a set() call is seen by every user of this
	 * constant in the JVM.
	 */
	private Object internalValue;

	private SystemSettings(String environmentVariable, String javaSystemProperty, Object defaultValue) {
		this.environmentVariable = environmentVariable;
		this.javaSystemProperty = javaSystemProperty;
		this.defaultValue = defaultValue;
	}

	private String valueFromEnvironment() {
		return valueFromEnvironment(javaSystemProperty, environmentVariable);
	}

	public String environmentVariable() {
		return environmentVariable;
	}

	public String javaProperty() {
		return javaSystemProperty;
	}

	public String describe() {
		String env = null;
		String prop = null;
		// For DEVICE_SCAN_DISABLE this gives "java system property 'studio.deviceScanDisable' or
		// environment variable 'STUDIO_DEVICE_SCAN_DISABLE'".
		if (javaSystemProperty != null)
			prop = "java system property '" + javaSystemProperty + "'";
		if (environmentVariable != null)
			env = "environment variable '" + environmentVariable + "'";

		if (prop != null && env != null) {
			return prop + " or " + env;
		} else if (prop != null) {
			return prop;
		} else if (env != null) {
			return env;
		} else {
			return "";
		}
	}

	/**
	 * Has no visible effect while the property or environment variable is present, because those
	 * are checked first; set(null) falls back to the default.
	 */
	public void set(Object value) {
		this.internalValue = value;
	}

	public boolean isSet() {
		Object value = doGetValue();
		return LangUtilities.parseBoolean(value);
	}

	public String value() {
		Object value = doGetValue();
		// Values from the property or environment are always Strings; other objects can only come
		// from set() or a non-string default such as false.
		if (value instanceof String) {
			return (String) value;
		} else {
			return TextUtils.print(value);
		}
	}

	private Object doGetValue() {
		// java system properties and environment variable take precedence over internal values
		// so use the value from here first
		String value = valueFromEnvironment();
		if (value != null)
			return value;

		if (internalValue != null)
			return internalValue;

		return defaultValue;
	}

	/**
	 * An empty property string is still non-null, so it wins over the environment variable.
	 */
	private static String valueFromEnvironment(String javaProperty, String envVariable) {
		String value = null;
		if (javaProperty != null)
			value = System.getProperty(javaProperty);
		if (value == null && envVariable != null)
			value = System.getenv(envVariable);
		return value;
	}

	public static String apackEnginePathOverride(String engine) {
		if (engine == null) {
			return engine;
		}
		// For engine "gcc" the environment name is "STUDIO_ADAPTER_PACK_ENGINE_GCC"; the property
		// suffix comes from TextUtils.titleCase.
		String propName = "studio.adapterPackEngine" + TextUtils.titleCase(engine);
		String envName = "STUDIO_ADAPTER_PACK_ENGINE_" + engine.toUpperCase(Locale.ROOT);

		String override = valueFromEnvironment(propName, envName);
		// With no override the engine name itself is returned, so callers always get a usable
		// value.
		return override != null ? override : engine;
	}
}
