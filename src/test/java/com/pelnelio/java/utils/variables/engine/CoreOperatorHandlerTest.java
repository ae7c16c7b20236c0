/*
 * Tests CoreOperatorHandler.INSTANCE. The handler splits a variable expression into the variable
 * and its chain of operations, and it applies one named operation to a value. The parameterized
 * table lists operation, input and expected output, split by '|', with NULL meaning a null input.
 */
package com.pelnelio.java.utils.variables.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class CoreOperatorHandlerTest {
	private final IOperatorHandler handler = CoreOperatorHandler.INSTANCE;

	@Test
	void splitsVariablesFromOperationsAndTernaries() {
		// Colons split only at the top level, so the colon inside default(a:b) stays in that
		// operation. The ternary "flag?yes:no" becomes the variable followed by ifElse(yes,no).
		assertArrayEquals(new String[] { "var", "op(a,b)", "op2" }, handler.splitVariableAndOperations("var:op(a,b):op2"));
		assertArrayEquals(new String[] { "x", "default(a:b)", "toUpper" },
				handler.splitVariableAndOperations("x:default(a:b):toUpper"));
		assertArrayEquals(new String[] { "flag", "ifElse(yes,no)" }, handler.splitVariableAndOperations("flag?yes:no"));
		assertArrayEquals(new String[] { "x", "y" }, handler.splitVariableAndOperations("x:y"));
		assertArrayEquals(new String[] { "plain" }, handler.splitVariableAndOperations("plain"));
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', nullValues = "NULL", value = { "default(d)|NULL|d", "default(d)|v|v", "toUpper|aBc|ABC",
			"toLower|aBc|abc", "toTitle|hELLO|HELLO", "toTitleLower|hELLO|Hello", "toIdentifier|9 lives|_9_lives",
			"toCHex|75|0x4b", "toCString|say \"hi\"|\"say \\\"hi\\\"\"", "ifDevMode(dev)|prod|prod", "ifElse(a,b)|TRUE|a",
			"ifElse(a,b)|yes|b", "stripEndChars(2)|abc.h|abc" })
	void registeredOperators(String operation, String value, String expected) throws Exception {
		assertEquals(expected, handler.operate(operation, value));
	}

	@Test
	void registeredConversionsAreUsed() throws Exception {
		// The method is static and the handler is the shared INSTANCE, so the new operator can be
		// used through it at once.
		CoreOperatorHandler.registerConversionOperator("reverse",
				(operation, parameters, value) -> new StringBuilder(value.toString()).reverse().toString());
		assertEquals("cba", handler.operate("reverse", "abc"));
	}

	@Test
	void operationErrors() {
		// Errors covered: a parameter given to toUpper, too few arguments for ifElse, a null
		// input, an unknown name (the message lists supported operations such as toUpper) and an
		// unclosed parenthesis.
		assertThrows(IOperation.OperationException.class, () -> handler.operate("toUpper(x)", "a"));
		assertThrows(IOperation.OperationException.class, () -> handler.operate("ifElse(a)", "true"));
		assertThrows(IOperation.OperationException.class, () -> handler.operate("toUpper", null));
		String unknown = assertThrows(IOperation.OperationException.class, () -> handler.operate("nope", "a")).getMessage();
		assertTrue(unknown.contains("supported operations") && unknown.contains("toUpper"), unknown);
		String unclosed = assertThrows(IOperation.OperationException.class, () -> handler.operate("default(a", "x"))
				.getMessage();
		assertTrue(unclosed.contains("expected parentheses"), unclosed);
	}
}
