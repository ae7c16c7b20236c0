package com.pelnelio.java.utils.api;

/**
 * Handles each line a LineParser reads and reports actions to the listener.
 */
public interface ILineHandler<T> {
	void handle(T context, String line, IActionParserListener<T> listener) throws Exception;

	void endOfInput(T context, IActionParserListener<T> listener);
}
