package com.pelnelio.uc.cli.internal.daemon.shared;

import java.util.Optional;

/**
 * The outcome of reading a running file. Only ProperFile carries daemon data, and only
 * AWAITING_RUNNING_FILE reports isAwaiting as true.
 */
public interface RunningFileRead {

	public boolean isAwaiting();

	/**
	 *
	 * @return a connected daemon or empty if unavailable at the time.
	 */
	public Optional<SlcDaemonSharedData> connectedDaemon();

	/**
	 * Enum to hold the different levels of error states for a read.
	 */
	public static enum EmptyStates implements RunningFileRead {
		/**
		 * All three states return an empty connectedDaemon and differ only in isAwaiting.
		 */
		NO_RUNNING_FILE {
			@Override
			public boolean isAwaiting() {
				return false;
			}

			@Override
			public Optional<SlcDaemonSharedData> connectedDaemon() {
				return Optional.empty();
			}
		},
		AWAITING_RUNNING_FILE {
			@Override
			public boolean isAwaiting() {
				return true;
			}

			@Override
			public Optional<SlcDaemonSharedData> connectedDaemon() {
				return Optional.empty();
			}
		},
		CORRUPTED_RUNNING_FILE {
			@Override
			public boolean isAwaiting() {
				return false;
			}

			@Override
			public Optional<SlcDaemonSharedData> connectedDaemon() {
				return Optional.empty();
			}
		};
	}

	/**
	 * A simple Wrapper to indicate that we have good daemon data.
	 *
	 * Such cases are not really failures.
	 */
	public final static class ProperFile implements RunningFileRead {

		private final SlcDaemonSharedData data;

		/**
		 * connectedDaemon uses Optional.of, so null data here would make that call throw.
		 */
		ProperFile(SlcDaemonSharedData theData) {
			data = theData;
		}

		/**
		 * @return the shared data for this instance.
		 */
		public SlcDaemonSharedData sharedData() {
			return data;
		}

		@Override
		public boolean isAwaiting() {
			return false;
		}

		@Override
		public Optional<SlcDaemonSharedData> connectedDaemon() {
			return Optional.of(data);
		}

	}
}
