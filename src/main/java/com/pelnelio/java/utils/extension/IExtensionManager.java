package com.pelnelio.java.utils.extension;

/**
 * Routes extension elements to handlers by element name. startup() may follow dispose(), but
 * shutdown() is final.
 */
public interface IExtensionManager {
	/* Register the handler to handle a given type of extension.
	 */
	void addHandler(String elementName, IExtensionElementHandler handler);

	/* Add a hook to run after the extension manager has started and processed any current extensions.
	 */
	void addPostStartupHook(Runnable runnable);

	/*
	 * Add and process any current extensions and then listen for any additional extensions to be added/removed
	 */
	void startup();

	/*
	 * Stop listening for extensions but keep the state of the previously installed extensions.  This results
	 * in all the handlers of the previously installed extensions to stay in place.
	 */
	void dispose();

	/*
	 * Stop listening for extensions; the extension manager cannot be started again afterwards.
	 */
	void shutdown();

	/**
	 * Dispatches one element to the handler for its name and passes context through unchanged.
	 */
	void handle(IExtensionInformation el, boolean added, Object context);

}
