package com.pelnelio.java.utils.variables.engine;

/**
 * An operation applied to a variable's value.
 */
public interface IOperation {
	String operate(String operation, String[] operationParameters, Object value) throws OperationException;

	/**
	 * Thrown when an operation cannot be applied.
	 */
	class OperationException extends Exception {
		private static final long serialVersionUID = 1L;

		public OperationException(String message) {
			super(message);
		}

		public static OperationException newOperationError(String message) {
			return new OperationException(message);
		}
	}
}
