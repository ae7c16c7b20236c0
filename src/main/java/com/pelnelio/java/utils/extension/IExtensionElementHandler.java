package com.pelnelio.java.utils.extension;

/**
 * Handles an extension element that was added or removed.
 */
@FunctionalInterface
public interface IExtensionElementHandler {
	void handle(IExtensionInformation element, boolean added, Object context);
}
