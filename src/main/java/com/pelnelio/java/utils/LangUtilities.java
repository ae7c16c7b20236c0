package com.pelnelio.java.utils;

/**
 * Language level helpers.
 */
public final class LangUtilities {
	private LangUtilities() {
	}

	/**
	 * @return a Boolean as is, the text "true" in any case as true, anything else false
	 */
	public static boolean parseBoolean(Object value) {
		if (value instanceof Boolean b) {
			return b;
		}
		return value != null && Boolean.parseBoolean(value.toString());
	}

	/**
	 * Sleeps, keeping the interrupt flag set when interrupted.
	 */
	public static void sleepSafely(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
