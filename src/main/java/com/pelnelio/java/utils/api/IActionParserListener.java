package com.pelnelio.java.utils.api;

/**
 * Receives the actions found by a line handler.
 */
public interface IActionParserListener<T> {
	void parseAction(T context, String token, Object... values);

	void endOfInput(T context);
}
