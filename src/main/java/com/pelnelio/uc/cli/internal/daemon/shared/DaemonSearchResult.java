package com.pelnelio.uc.cli.internal.daemon.shared;

import java.util.List;

/**
 * Result after daemon search
 */
public interface DaemonSearchResult {
    /**
     * No daemon and no files to clean. It is one shared instance, so it can be compared by
     * identity.
     */
    enum Nothing implements DaemonSearchResult {
        INSTANCE
    }

    /**
     * When daemon directory acceptance (whatever it might be)
     * results in files that need cleaning up, stale or otherwise - this is indicated here
     * @see DataDirectoryStatus
     */
    final class AwaitingFiles implements DaemonSearchResult {
        private final List<DataDirectoryStatus> awaiting;

        public AwaitingFiles(List<DataDirectoryStatus> awaiting) {
            // The list is kept as passed, not copied, so later changes by the caller show through.
            this.awaiting = awaiting;
        }

        public List<DataDirectoryStatus> awaiting() {
            return awaiting;
        }
    }

    /**
     * Found one
     */
    final class AcceptableDaemon implements DaemonSearchResult {
        private final SlcDaemonSharedData daemon;

        public AcceptableDaemon(SlcDaemonSharedData daemon) {
            // Stored as given; null is not rejected.
            this.daemon = daemon;
        }

        public SlcDaemonSharedData daemon() {
            return daemon;
        }
    }
}
