/*
 * The sole enum constant supplies the fixed daemon name "cli".
 */
package com.pelnelio.uc.cli.internal.daemon.shared;

public enum CliDaemon implements ISlcDaemon {
    INSTANCE;

    @Override
    public String daemonName() {
        return "cli";
    }
}
