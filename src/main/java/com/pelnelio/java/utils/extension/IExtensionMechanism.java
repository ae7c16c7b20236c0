package com.pelnelio.java.utils.extension;

import java.util.stream.Stream;

/**
 * A source of extensions, handed in by the library's caller through Extension.addMechanism.
 */
public interface IExtensionMechanism {
	<T> Stream<T> extensions(String extensionPointId, IExtensionHandler<T> handler);

	void registerExtensionListener(String extensionPointId, IExtensionElementHandler handler);

	void removeExtensionListener(String extensionPointId, IExtensionElementHandler handler);
}
