/*
 * Keeps extension elements in memory per extension point id and reads them through the caller's
 * handler. Each add or remove is pushed to the listeners registered for that point, with added set
 * to true or false. element builds a minimal IExtensionInformation backed by a name and an
 * attribute map, whose printed form is the name.
 */
package com.pelnelio.java.utils.extension;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * A caller's extension mechanism, as a program that loads the library would hand in.
 */
public final class TestMechanism implements IExtensionMechanism {
	/**
	 * Elements by extension point id, in the order they were added.
	 */
	final Map<String, List<IExtensionInformation>> points = new HashMap<>();
	/**
	 * Element listeners by extension point id; add and remove notify them.
	 */
	final Map<String, List<IExtensionElementHandler>> listeners = new HashMap<>();

	@Override
	public <T> Stream<T> extensions(String extensionPointId, IExtensionHandler<T> handler) {
		// An unknown point gives an empty stream, and the handler runs only as the stream is
		// consumed.
		return points.getOrDefault(extensionPointId, List.of()).stream().map(handler::handle);
	}

	@Override
	public void registerExtensionListener(String extensionPointId, IExtensionElementHandler handler) {
		listeners.computeIfAbsent(extensionPointId, id -> new ArrayList<>()).add(handler);
	}

	@Override
	public void removeExtensionListener(String extensionPointId, IExtensionElementHandler handler) {
		// For an unknown point the removal works on a new empty list, so nothing fails.
		listeners.getOrDefault(extensionPointId, new ArrayList<>()).remove(handler);
	}

	public void add(String pointId, IExtensionInformation element) {
		points.computeIfAbsent(pointId, id -> new ArrayList<>()).add(element);
		// Listeners are called over a copy, so a listener may register or remove listeners during
		// the callback without a ConcurrentModificationException; the context is always null.
		List.copyOf(listeners.getOrDefault(pointId, List.of())).forEach(l -> l.handle(element, true, null));
	}

	void remove(String pointId, IExtensionInformation element) {
		// The point must already have elements; for an unknown id, get returns null and the call
		// throws NullPointerException.
		points.get(pointId).remove(element);
		List.copyOf(listeners.getOrDefault(pointId, List.of())).forEach(l -> l.handle(element, false, null));
	}

	public static IExtensionInformation element(String name, Map<String, String> attributes) {
		return new IExtensionInformation() {
			@Override
			public String getAttribute(String attribute) {
				return attributes.get(attribute);
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public Class<?> loadClass(String className) {
				// A missing class becomes IllegalArgumentException, which ExtensionTest expects to
				// receive as the error.
				try {
					return Class.forName(className);
				} catch (ClassNotFoundException e) {
					throw new IllegalArgumentException(e);
				}
			}

			@Override
			public String getNamespaceIdentifier() {
				return "test";
			}

			@Override
			public URL getResource(String resource) {
				return null;
			}

			@Override
			public List<URL> getAlternateResources(String resource) {
				return List.of();
			}

			@Override
			public IExtensionInformation[] getChildren(String child) {
				return new IExtensionInformation[0];
			}

			@Override
			public IExtensionInformation[] getChildren() {
				return new IExtensionInformation[0];
			}

			@Override
			public String version() {
				return "1";
			}

			@Override
			public File stateLocation() {
				return null;
			}

			@Override
			public String getValue() {
				// The value is read from the "value" attribute, or null when there is none.
				return attributes.get("value");
			}

			@Override
			public String toString() {
				// Returning the name lets the manager test record events as "+thing" and "-thing".
				return name;
			}
		};
	}
}
