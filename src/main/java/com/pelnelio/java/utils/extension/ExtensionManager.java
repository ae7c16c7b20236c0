package com.pelnelio.java.utils.extension;

import com.pelnelio.java.utils.ITypedFilter;
import com.pelnelio.java.utils.ListenerList;
import com.pelnelio.java.utils.log.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Will read the extensions of an extension point and pass each extension element
 * to the handler registered for its name.
 *
 *
 * Example implementation:
 *
 * <pre>
 * public class ExampleExtensionPointManager extends ExtensionManager {
 *
 *     private static SimplicityStudioBundle bundle = new SimplicityStudioBundle(Activator.PLUGIN_ID);
 *
 *     ExampleExtensionPointManager() {
 *         super(bundle.getPluginName("example_extension"), bundle.getPluginName("extension.point"),
 *             new BundleExtensionFilter(Activator.getContext()));
 *         addHandler("namespace", this::handleNamespaceExtension);
 *     }
 *
 *     private void handleNamespaceExtension(IExtensionInformation el, boolean added, Object context) {
 *         ...
 *     }
 * }
 *
 *
 * public class Activator implements BundleActivator {
 *
 *     public final static String PLUGIN_ID = "com.pelnelio.studio.libs...";
 *
 *     ExampleExtensionPointManager extensionPointManager;
 *
 *     public void start(BundleContext context) throws Exception {
 *         extensionPointManager = new ExampleExtensionPointManager();
 *         extensionPointManager.startup();
 *     }
 *
 *     public void stop(BundleContext context) throws Exception {
 *         extensionPointManager.shutdown();
 *     }
 * }
 * </pre>
 *
 *
 */
public class ExtensionManager implements IExtensionManager {

	private String extensionPointId;
	private ITypedFilter<IExtensionInformation> filter;
	private ListenerList<Runnable> startupHooks = new ListenerList<>();
	/**
	 * One handler per element name; addHandler replaces any earlier one.
	 */
	private Map<String, IExtensionElementHandler> handlers = new HashMap<>();
	private IExtensionElementHandler extensionRegistryListener;

	private volatile boolean isStarted = false;
	private volatile boolean isShutdown = false;

	public ExtensionManager(String extensionPointNamespace, String extensionPointName, ITypedFilter<IExtensionInformation> filter) {
		if (extensionPointNamespace == null || extensionPointName == null)
			throw new IllegalArgumentException();
		// Example: namespace "ns" and name "point" give id "ns.point".
		this.extensionPointId = extensionPointNamespace + "." + extensionPointName;
		this.filter = filter;
	}

	/* Add a hook to run after the extension manager has started and processed any current extensions.
	 */
	@Override
	public void addPostStartupHook(Runnable runnable) {
		this.startupHooks.add(runnable);
	}

	/*
	 * Add and process any current extensions and then listen for any additional extensions to be added/removed
	 */
	@Override
	public synchronized void startup() {
		// Runs at most once per start. After dispose() it can start again, but never after
		// shutdown().
		if (isStarted || isShutdown)
			return;
		isStarted = true;

		// Current elements are handled before the listener is registered, and the hooks run last.
		IExtensionInformation[] initialElements = Extension.instance().extensions(extensionPointId).toArray(IExtensionInformation[]::new);
		handleConfigurationElements(initialElements, true);

		// listen for any new/removed extensions
		extensionRegistryListener = (ext, added, context) -> handleConfigurationElement(added, ext);
		Extension.instance().registerExtensionListener(extensionPointId, extensionRegistryListener);

		// Hooks run on every successful startup, so they run again after dispose() and a new
		// startup.
		for (Runnable hook : this.startupHooks) {
			hook.run();
		}
	}

	/*
	 * Stop listening for extensions but keep the state of the previously installed extensions.  This results
	 * in all the handlers of the previously installed extensions to stay in place.
	 */
	@Override
	public void dispose() {
		// Handlers and their effects stay in place; already handled elements are not reported as
		// removed.
		Extension.instance().removeExtensionListener(extensionPointId, extensionRegistryListener);
		extensionRegistryListener = null;
		isStarted = false;
	}

	/*
	 * Stop listening for extensions; the extension manager cannot be started again afterwards.
	 */
	@Override
	public void shutdown() {
		isShutdown = true;
		dispose();
	}

	@Override
	public void addHandler(String elementName, IExtensionElementHandler handler) {
		if (handlers.put(elementName, handler) != null) {
			Log.warning("overriding handler for " + elementName);
		}
	}

	private String describe(IExtensionInformation el) {
		return "for " + extensionPointId + "/" + el.getName() + " from " + el.getNamespaceIdentifier();
	}

	private void handleConfigurationElements(IExtensionInformation []els, boolean added) {
		for (IExtensionInformation el : els)
			handleConfigurationElement(added, el);
	}

	private void handleConfigurationElement(boolean added, IExtensionInformation el) {
		// A null filter accepts every element.
		if (filter != null && !filter.accept(el))
			return;
		this.handle(el, added, null);
	}

	@Override
	public void handle(IExtensionInformation el, boolean added, Object context) {
		if (!el.isValid())
			return;

		String name = el.getName();
		IExtensionElementHandler handler = handlers.get(name);
		// Elements whose name has no handler are ignored.
		if (handler != null) {
			try {
				handler.handle(el, added, context);
			} catch (Throwable t) {
				Log.error("error when handling extension " + describe(el), t);
			}
		}
	}

}
