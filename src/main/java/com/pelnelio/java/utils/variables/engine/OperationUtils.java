package com.pelnelio.java.utils.variables.engine;

/**
 * Checks shared by operations.
 */
public final class OperationUtils {
	private OperationUtils() {
	}

	public static void assertNotNull(Object value) throws IOperation.OperationException {
		if (value == null) {
			throw IOperation.OperationException.newOperationError("operation requires a non-null value");
		}
	}

	/**
	 * @param expected the number of parameters, or -1 when none are expected
	 */
	public static void assertParameters(String[] parameters, int expected) throws IOperation.OperationException {
		int count = parameters == null ? 0 : parameters.length;
		if (count != Math.max(expected, 0)) {
			throw IOperation.OperationException.newOperationError(
					"operation expects " + Math.max(expected, 0) + " parameter(s) but got " + count);
		}
	}
}
