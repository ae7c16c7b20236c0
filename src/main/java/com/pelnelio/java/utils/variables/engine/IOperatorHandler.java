package com.pelnelio.java.utils.variables.engine;

/**
 * Splits variable expressions into their operations and applies them.
 */
public interface IOperatorHandler {
	String[] splitVariableAndOperations(String varWithOperations);

	Object operate(String operationString, Object value) throws IOperation.OperationException;
}
