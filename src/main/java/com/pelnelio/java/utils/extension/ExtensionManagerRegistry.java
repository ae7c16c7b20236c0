/*
 * Holds extension manager holders so that they can be started, shut down or listed together, in
 * the order they were added.
 */
package com.pelnelio.java.utils.extension;

import java.util.ArrayList;
import java.util.List;

public class ExtensionManagerRegistry {
	private List<IExtensionManagerHolder> holders = new ArrayList<>(1);

	public void add(IExtensionManagerHolder holder) {
		this.holders.add(holder);
	}

	public void startup() {
		// The manager is fetched from the holder on each call rather than cached.
		for (IExtensionManagerHolder holder : holders)
			holder.getExtensionManager().startup();
	}

	public void shutdown() {
		for (IExtensionManagerHolder holder : holders)
			holder.getExtensionManager().shutdown();
	}

	public IExtensionManager[] getExtensionManagers() {
		IExtensionManager[] mgrs = new IExtensionManager[this.holders.size()];
		for (int i = 0; i < mgrs.length; i++) {
			mgrs[i] = holders.get(i).getExtensionManager();
		}
		return mgrs;
	}
}
