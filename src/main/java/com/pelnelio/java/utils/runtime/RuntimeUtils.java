package com.pelnelio.java.utils.runtime;

import com.pelnelio.java.utils.FileUtils;
import com.pelnelio.java.utils.extension.Extension;
import com.pelnelio.java.utils.function.Caster;

import java.nio.file.Path;
import java.util.Map;

/**
 * Accessor for runtime and OSGi metadata. Not all values are valid when running outside of an OSGi environment.
 *
 */
public final class RuntimeUtils {

	private RuntimeUtils() {}
	
	public static final String VARIABLE_IS_PDE_LAUNCH = "isPdeLaunch";
	public static final String ALWAYS_LOAD_METADATA = "ALWAYS_LOAD_METADATA";
	
	private static final String BUNDLE_INFO_PROPERTY =  "org.eclipse.equinox.simpleconfigurator.configUrl";
	
	private static final String RUNTIME_EXTENSION = "com.pelnelio.java.utils.runtimeProvider";
	private static final String EXTENSION_ATTR_PROVIDER = "provider";
	
	/**
	 * These caches are filled on first use and kept for the JVM's lifetime. Later changes to
	 * system properties are seen only through the setters.
	 */
	private static IRuntimeProvider provider = null;
	private static Boolean isPDELaunch=null;

	private static Boolean isAlwaysLoadMetadataValue=null;
	private static Boolean jUnitState=null;
	private static Boolean isHeadless=null;

	private static Path installPath=null;
	
	/**
	 * Detects if the platform was launched from PDE.
	 * 
	 * @return true if the simpleconfigurator config URL property refers to org.eclipse.pde.core
	 */
	public static boolean isPlatformPDELaunch() {
		if(isPDELaunch == null) {
			final String s = System.getProperty(BUNDLE_INFO_PROPERTY);
			isPDELaunch = ((s != null) && (s.contains("org.eclipse.pde.core")));
		}
		
		return isPDELaunch;
	}
	
	/**
	 * Checks whether or not we are supposed to load metadata blindly, based on the ALWAYS_LOAD_METADATA system property.
	 * 
	 * @return true if the property is set to "true"
	 */
	public static boolean isAlwaysLoadMetadata() {
		if(null == isAlwaysLoadMetadataValue) {
			String loadMetadata = System.getProperty(ALWAYS_LOAD_METADATA, Boolean.FALSE.toString());
			// Only the exact, case-sensitive string "true" counts.
			isAlwaysLoadMetadataValue = Boolean.TRUE.toString().equals(loadMetadata);			
		}
		
		return isAlwaysLoadMetadataValue;
	}
	
	/**
	 * Sets ALWAYS_LOAD_METADATA system property and sets internal state to remember its value.
	 */
	public static void setAlwaysLoadMetadata(boolean alwaysLoad) {
		System.setProperty(ALWAYS_LOAD_METADATA, String.valueOf(alwaysLoad));
		isAlwaysLoadMetadataValue=alwaysLoad;
	}
	
	// Returns false when the sqaSalesforceProd override is set or a thread runs SWTBot code.
	public static boolean isJUnitRunning() {
		String sqaSalesforceProdOverride = System.getProperty("sqaSalesforceProd");
		// This override is checked on every call, before the cached state.
		if("true".equals(sqaSalesforceProdOverride)) {
			return false;
		}
		
		// Unlike ALWAYS_LOAD_METADATA, this property is matched without regard to case.
		if(null == jUnitState && "true".equalsIgnoreCase(System.getProperty("studio.unittest"))) {
			jUnitState = true;			
		}
		
		if(null == jUnitState) {
			// Every thread's stack is scanned only while the state is still undecided.
			Map<Thread, StackTraceElement[]> traceMap=Thread.getAllStackTraces();
			
			for(Map.Entry<Thread, StackTraceElement[]> ent : traceMap.entrySet()) {
				boolean hasJunit = false;
				boolean hasSwtBot = false;

				for(StackTraceElement el : ent.getValue()) {
					String className = el.getClassName();

					if(className.startsWith("org.junit.")
							||className.startsWith("junit.framework")
							||className.startsWith("org.eclipse.pde.internal.junit")
							||className.startsWith("org.eclipse.test.CoreTestApplication")
							||className.startsWith("org.eclipse.test.UITestApplication")
							||className.startsWith("com.ember.workbench.test.harness")
							) {
						hasJunit = true;
						jUnitState = true;							
					}

					if(className.startsWith("org.eclipse.swtbot.")) {
						hasSwtBot = true;
					}
				}
				
				// An SWTBot thread returns false without caching false. If that same thread also
				// had JUnit frames, true is already cached and later calls return it without
				// scanning.
				if(hasSwtBot) {
					return false;
				}

				if(hasJunit) {
					return true;
				}

			}
			
			// When no thread matches, false is cached, so tests started later are not detected.
			if(null == jUnitState) {
				jUnitState=false;
			}
		}
		
		return jUnitState;		
	}	
	

	/**
	 * Checks whether any thread is currently running SWTBot code.
	 * 
	 * @return boolean
	 */
	public static boolean isSQATestRunning() {
		Map<Thread, StackTraceElement[]> traceMap=Thread.getAllStackTraces();
		
		for(Map.Entry<Thread, StackTraceElement[]> ent : traceMap.entrySet()) {
			for(StackTraceElement el : ent.getValue()) {
				String className = el.getClassName();

				if(className.startsWith("org.eclipse.swtbot.")) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Determines if Studio is running, that is, whether a runtime provider was contributed through the extension point.
	 * 
	 * @return boolean
	 */
	public static boolean isStudioRunning() {
		// Studio counts as running exactly when an extension supplied a provider.
		return false == (provider() instanceof DefaultProvider);
	}

	/**
	 * This is used to get if we are headless.
	 * 
	 * @return boolean
	 */
	public static boolean isHeadless() {
		if(null != isHeadless) {
			return isHeadless;
		}
		
		// The provider's default is used only until setHeadless stores a value.
		if (true == RuntimeUtils.provider().getDefaultIsHeadless()) {
			isHeadless=true;
		} else {
			isHeadless=false;
		}
		
		return isHeadless;
	}
	
	/**
	 * Sets headless to true/false.
	 * 
	 * @param isHeadless true for headless, false otherwise.
	 */
	public static void setHeadless(boolean isHeadless) {
		RuntimeUtils.isHeadless=isHeadless;
	}

	public static Path getInstallPath() {
		if(null == installPath) {
			installPath = provider().getInstallPath();
			
			if(null == installPath) {
				 // The fallback is the code source location of this class, which is either its jar
				 // or its class directory, with escapes such as "%20" decoded.
				 installPath = FileUtils.fileFromUrl(RuntimeUtils.class.getProtectionDomain().getCodeSource().getLocation()).toPath();
			}
		}

		return installPath;
	}

	
	private static IRuntimeProvider provider() {
		if(provider == null) {
			// The first contributed provider wins. If none is contributed, DefaultProvider is used
			// and cached.
			provider = Extension.instance()
					.extensions(RUNTIME_EXTENSION, element -> element.createExecutableExtension(EXTENSION_ATTR_PROVIDER))
					.map(Caster.with(IRuntimeProvider.class)::cast)
					.findFirst()
					.orElse(null);

			if(provider == null) {
				// Nobody provided a runtime provider.
				provider = new DefaultProvider();
			}
		}
		
		return provider;
	}
	
	private final static class DefaultProvider implements IRuntimeProvider {
		@Override
		public boolean getDefaultIsHeadless() {
			return false;
		}

		@Override
		public Path getInstallPath() {
			return null;
		}
	}
	
}
