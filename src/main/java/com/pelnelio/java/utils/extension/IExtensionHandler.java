package com.pelnelio.java.utils.extension;

/**
 * Turns an extension element into a value.
 */
@FunctionalInterface
public interface IExtensionHandler<T> {
	T handle(IExtensionInformation element);
}
