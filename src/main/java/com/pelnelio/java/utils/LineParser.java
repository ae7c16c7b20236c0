package com.pelnelio.java.utils;

import com.pelnelio.java.utils.api.IActionParserListener;
import com.pelnelio.java.utils.api.ICanceler;
import com.pelnelio.java.utils.api.ILineHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Line parser parses inbound lines of text. It can be used for many purposes, such as reading text from a process output stream.
 *
 * @param <T> the type of object to pass as the context parameter in the parse.
 */
public class LineParser<T> {
	private final LineNumberReader is;
	private final ILineHandler<T> handler;
	private final IActionParserListener<T> internalListener;
	private final List<IActionParserListener<T>> listeners = new ArrayList<>();

	/**
	 * Constructor for parsing a new output stream with an action callback.
	 *
	 * @param is the inputstream to read ('needs to remain open until done with parser')
	 * @param handler the action handler.
	 */
	public LineParser(InputStream is, ILineHandler<T> handler) {
		this.internalListener = new InternalActionListener();
		// Decodes with the platform default charset. The stream is not closed by this class.
		this.is = new LineNumberReader(new InputStreamReader(is));
		this.handler = handler;
	}

	/**
	 * Adds a listener for the actions reported.
	 *
	 * @param listener
	 */
	public void addActionListener(IActionParserListener<T> listener) {
		synchronized (this.listeners) {
			if (!this.listeners.contains(listener)) {
				this.listeners.add(listener);
			}
		}
	}

	/**
	 * Removes an action listener.
	 *
	 * @param listener
	 */
	public void removeActionListener(IActionParserListener<T> listener) {

		synchronized (this.listeners) {
			this.listeners.remove(listener);
		}
	}

	/**
	 * Parse lines as they come in fire-and-forget style.If you want to cancel
	 * the parser and thereby release any blocking calls being blocked on the
	 * outsde the outputstream, use {{@link #parse(Object, ICanceler)}.
	 *
	 * @param param the parameter to pass to the action callback interface
	 * @throws IOException if there was an error parsing.
	 *
	 */
	public void parse(T param) throws IOException {
		parse(param, null);
	}

	/**
	 * Parse lines as they come in. This method is blocking.
	 *
	 * @param param the parameter to pass to the action callback interface
	 * @param canceler block parsing if canceler.isCanceled() == true
	 * @throws IOException if there was an error parsing.
	 *
	 */
	public void parse(T param, ICanceler canceler) throws IOException {
		try {
			for (;;) {
				// Cancellation is checked only between lines, so a readLine that is blocked is not
				// interrupted. Returning here still runs the finally block and endOfInput.
				if (canceler != null && canceler.isCanceled()) {
					return;
				}
				String line = this.is.readLine();
				if (line == null) {
					break;
				}
				// With no handler, lines are still read and discarded until end of input.
				if (this.handler == null) {
					continue;
				}
				try {
					this.handler.handle(param, line, this.internalListener);
				} catch (Exception e) {
					// a failing line is skipped so that parsing continues
				}
			}
		} finally {
			// Runs on normal end, on cancellation and when readLine throws. A read error still
			// propagates after endOfInput.
			if (this.handler != null) {
				this.handler.endOfInput(param, this.internalListener);
			}
		}
	}

	/**
	 * Relays handler events to every registered listener.
	 */
	private class InternalActionListener implements IActionParserListener<T> {

		@Override
		public void parseAction(T context, String token, Object... values) {
			// Listeners are called while the list lock is held, so add and remove from other
			// threads wait until dispatch ends.
			synchronized (LineParser.this.listeners) {
				for (IActionParserListener<T> l : LineParser.this.listeners) {
					l.parseAction(context, token, values);
				}
			}
		}

		@Override
		public void endOfInput(T context) {
			synchronized (LineParser.this.listeners) {
				for (IActionParserListener<T> l : LineParser.this.listeners) {
					l.endOfInput(context);
				}
			}
		}
	}
}
