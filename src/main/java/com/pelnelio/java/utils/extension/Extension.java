/*
 * A lazily created process-wide registry that forwards extension queries and listener calls to
 * every registered extension mechanism and merges their results. Separately, it keeps printed
 * descriptions of implementations per extension point id, recorded by callers for later
 * inspection.
 */
package com.pelnelio.java.utils.extension;

import com.pelnelio.java.utils.ExceptionUtils;
import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.java.utils.log.Log;
import com.pelnelio.java.utils.runtime.RuntimeUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class Extension {

	/**
	 * Holder idiom: INSTANCE is built when instance() first touches this class, and the JVM makes
	 * that initialization thread-safe.
	 */
	private static class LazyInstantiator {

		private static final Extension INSTANCE = new Extension();

	}

	public static Extension instance() {
		return LazyInstantiator.INSTANCE;
	}

	private final Map<String, String[]> extensions = Collections.synchronizedMap(new HashMap<String, String[]>());

	/**
	 * Keyed by class, so adding a second mechanism of the same class replaces the first.
	 */
	private final Map<Class<?>, IExtensionMechanism> mechanisms = new ConcurrentHashMap<>();

	Extension() {
	}

	public void addMechanism(IExtensionMechanism mechanism) {
		mechanisms.put(mechanism.getClass(), mechanism);
	}

	public void removeMechanism(IExtensionMechanism mechanism) {
		// The two-argument remove only drops the entry if it still maps to this instance, so a
		// replacement of the same class survives.
		mechanisms.remove(mechanism.getClass(), mechanism);
	}

	public Stream<IExtensionInformation> extensions(String extensionPointId) {
		return extensions(extensionPointId, e -> e);
	}

	public <T> Stream<T> extensions(String extensionPointId, IExtensionHandler<T> handler) {
		checkValid(extensionPointId);
		// Streams from all mechanisms are concatenated, in no guaranteed order across mechanisms.
		return mechanisms.values().stream().flatMap(mechanism -> mechanism.extensions(extensionPointId, handler));
	}

	public void registerExtensionListener(String extensionPointId, IExtensionElementHandler handler) {
		checkValid(extensionPointId);
		mechanisms.values().forEach(mechanism -> mechanism.registerExtensionListener(extensionPointId, handler));
	}

	public void removeExtensionListener(String extensionPointId, IExtensionElementHandler handler) {
		checkValid(extensionPointId);
		mechanisms.values().forEach(mechanism -> mechanism.removeExtensionListener(extensionPointId, handler));
	}

	/**
	 * Only warns when no mechanism is loaded; queries then yield nothing, except under JUnit where
	 * it throws instead.
	 */
	private void checkValid(String extensionPointId) {
		if (!mechanisms.isEmpty()) {
			return;
		}
		Log.warning("No extension mechanisms loaded but accessing for " + extensionPointId, ExceptionUtils.newMinimalStackException());
		if (RuntimeUtils.isJUnitRunning()) {
			throw new IllegalStateException("No extension mechanisms loaded but accessing for " + extensionPointId, ExceptionUtils.newMinimalStackException());
		}
	}

	public void recordExtensionInfo(String extensionPointId, Object[] implementations) {
		String[] implementationDetails = new String[implementations.length];
		for (int i = 0; i < implementationDetails.length; i++) {
			implementationDetails[i] = TextUtils.print(implementations[i]);
		}
		// A later record for the same id replaces the earlier one.
		extensions.put(extensionPointId, implementationDetails);
	}

	public String[] extensionInfo(String extensionPointId) {
		return extensions.get(extensionPointId);
	}

	public String[] extensionPointIds() {
		return extensions.keySet().toArray(new String[0]);
	}
}
