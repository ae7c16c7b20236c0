/*
 * Describes one extension element: its attributes, children, resources and class loading. The
 * default methods build an object from a class name held in an attribute.
 */
package com.pelnelio.java.utils.extension;

import java.io.File;
import java.net.URL;
import java.util.List;

public interface IExtensionInformation {

	String getAttribute(String name);

	String getName();

	URL getResource(String name);

	List<URL> getAlternateResources(String name);

	IExtensionInformation[] getChildren(String name);

	IExtensionInformation[] getChildren();

	Class<?> loadClass(String className);

	public String version();

	public File stateLocation();

	String getNamespaceIdentifier();

	String getValue();

	default boolean isValid() {
		return true;
	}

	default Object createExecutableExtension(String name) {
		return instantiateClass(getAttribute(name));
	}

	default Object instantiateClass(String name) {
		try {
			// Needs a public no-argument constructor; any failure, including a null class from
			// loadClass, is rethrown as IllegalArgumentException.
			return loadClass(name).getConstructor().newInstance();
		} catch (Throwable t) {
			throw new IllegalArgumentException("Could not create class: " + name, t);
		}
	}
}
