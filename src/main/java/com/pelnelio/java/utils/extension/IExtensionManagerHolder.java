package com.pelnelio.java.utils.extension;

/**
 * Holds an extension manager for ExtensionManagerRegistry.
 */
public interface IExtensionManagerHolder {
	IExtensionManager getExtensionManager();
}
