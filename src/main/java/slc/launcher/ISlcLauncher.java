package slc.launcher;

import slc.launcher.utils.ISlcExitCode;

/**
 * A shared entry point, so the daemon launcher can fall back to a direct launcher.
 */
public interface ISlcLauncher {
	/**
	 * Call to run SLC commands and find an exit code for them.
	 */
	public ISlcExitCode launch();
}
