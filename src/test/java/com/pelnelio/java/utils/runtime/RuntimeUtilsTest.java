/*
 * Checks how RuntimeUtils picks its runtime provider from the extension registry and caches the
 * answers in static fields. Each test registers a TestMechanism with Extension. forget removes it
 * and nulls the cached provider, isHeadless and installPath fields by reflection, so the next test
 * computes them again.
 */
package com.pelnelio.java.utils.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnelio.java.utils.extension.Extension;
import com.pelnelio.java.utils.extension.IExtensionMechanism;
import com.pelnelio.java.utils.extension.TestMechanism;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuntimeUtilsTest {
	private final TestMechanism mechanism = new TestMechanism();

	/** A provider as Studio would contribute it. */
	public static final class StudioProvider implements IRuntimeProvider {
		@Override
		public boolean getDefaultIsHeadless() {
			return true;
		}

		@Override
		public Path getInstallPath() {
			return Path.of("/opt/studio");
		}
	}

	@AfterEach
	void forget() throws Exception {
		Extension.instance().removeMechanism(mechanism);
		// These strings must match RuntimeUtils' private static field names; if one is renamed,
		// getDeclaredField throws NoSuchFieldException and every test fails in teardown.
		for (String cached : List.of("provider", "isHeadless", "installPath")) {
			Field field = RuntimeUtils.class.getDeclaredField(cached);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	@Test
	void withoutAContributionTheDefaultProviderIsUsed(@TempDir Path dir) throws Exception {
		Extension.instance().addMechanism(mechanism);
		// Without a contribution the default provider answers: not headless, and an install path
		// that is the folder the classes were loaded from, which in this build ends in "classes".
		assertFalse(RuntimeUtils.isStudioRunning());
		assertFalse(RuntimeUtils.isHeadless());
		assertTrue(RuntimeUtils.getInstallPath().toString().endsWith("classes"), RuntimeUtils.getInstallPath().toString());

		// The symbolic link's name contains a space and it points at RuntimeUtils' code source. A
		// fresh class loader over the link has its own copy of the statics, and the install path
		// it reports must equal the link path, space and all.
		Path spaced = Files.createSymbolicLink(dir.resolve("with space"),
				Path.of(RuntimeUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		URL tests = TestMechanism.class.getProtectionDomain().getCodeSource().getLocation();
		// The parent is the platform loader, so Extension, RuntimeUtils and TestMechanism load
		// from the two URLs as distinct classes. They must be reached by reflection, because the
		// types imported here are not the same classes.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { spaced.toUri().toURL(), tests }, ClassLoader.getPlatformClassLoader())) {
			Class<?> extension = loader.loadClass(Extension.class.getName());
			extension.getMethod("addMechanism", loader.loadClass(IExtensionMechanism.class.getName())).invoke(
					extension.getMethod("instance").invoke(null), loader.loadClass(TestMechanism.class.getName()).getConstructor().newInstance());
			assertEquals(spaced, loader.loadClass(RuntimeUtils.class.getName()).getMethod("getInstallPath").invoke(null));
		}
	}

	@Test
	void aContributedProviderSaysStudioIsRunning() {
		mechanism.add("com.pelnelio.java.utils.runtimeProvider",
				TestMechanism.element("provider", Map.of("provider", StudioProvider.class.getName())));
		Extension.instance().addMechanism(mechanism);
		assertTrue(RuntimeUtils.isStudioRunning());
		assertTrue(RuntimeUtils.isHeadless());
		// setHeadless overrides the provider's default for later isHeadless calls.
		RuntimeUtils.setHeadless(false);
		assertFalse(RuntimeUtils.isHeadless());
		assertEquals(Path.of("/opt/studio"), RuntimeUtils.getInstallPath());
	}

	@Test
	void runFlags() {
		assertTrue(RuntimeUtils.isJUnitRunning());
		assertFalse(RuntimeUtils.isPlatformPDELaunch());
		// The setter also sets the ALWAYS_LOAD_METADATA system property to the string "true".
		RuntimeUtils.setAlwaysLoadMetadata(true);
		assertTrue(RuntimeUtils.isAlwaysLoadMetadata());
		assertEquals("true", System.getProperty(RuntimeUtils.ALWAYS_LOAD_METADATA));
		RuntimeUtils.setAlwaysLoadMetadata(false);
		assertFalse(RuntimeUtils.isAlwaysLoadMetadata());
	}
}
