/*
 * Single-instance daemon descriptor whose name makes the inherited default folder name
 * "mainstudio_pdata".
 */
package com.pelnelio.uc.cli.internal.daemon.shared;

/**
 * The MainStudio daemon representation.
 */
public enum MainStudioDaemon implements ISlcDaemon {

	INSTANCE;

	@Override
	public String daemonName() {
		return "mainstudio";
	}

}
