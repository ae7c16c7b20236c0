/*
 * Stack-trace helpers. They build exceptions with shortened traces, render a throwable's trace as
 * text without the frames that follow fillInStackTrace lines, and report a code location by
 * indexing into a fresh exception's trace.
 */
package com.pelnelio.java.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Exception utility class.
 */
public class ExceptionUtils {
	private ExceptionUtils() {
	}

	public static Exception newMinimalStackException() {
		Exception e = new Exception();
		return minimizeException(e);
	}

	public static Exception newMinimalStackException(String message) {
		Exception e = new Exception(message);
		return minimizeException(e);
	}

	protected static Exception minimizeException(Exception e) {
		StackTraceElement[] ste = e.getStackTrace();
		final int COUNT = 10;
		// Traces shorter than ten frames stay whole. Longer ones keep nine real frames plus a
		// marker frame in the tenth slot.
		if (ste.length < COUNT) {
			return e;
		}
		ste = Arrays.copyOf(ste, Math.min(ste.length, COUNT));
		ste[ste.length - 1] = new StackTraceElement("... extra clipped...", "", null, 0);
		e.setStackTrace(ste);
		return e;
	}

	public static String exceptionToString(Throwable t) {
		if (t == null) {
			return "";
		} else {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (PrintWriter pw = new PrintWriter(bos)) {
				t.printStackTrace(pw);
			}
			String[] lines = new String(bos.toByteArray()).split("\r?\n", -1);
			List<String> considered = new ArrayList<>(lines.length);
			{
				boolean include = true;
				for (String line : lines) {
					// A fillInStackTrace line starts skipping, and the next Caused by: line
					// resumes output, so each cause section is trimmed on its own.
					if (line.contains("fillInStackTrace")) {
						include = false;
					} else {
						if (line.contains("Caused by:")) {
							include = true;
						}
						if (include) {
							considered.add(line);
						}
					}
				}
			}
			return TextUtils.catenateStrings(considered, "\n");
		}
	}

	private static String printStackTraceElement(int n) {
		// Index 0 is this method and index 1 is its caller, so n counts frames upward from here. A
		// trace that is too short gives a placeholder.
		StackTraceElement[] ste = new Exception().getStackTrace();
		if (ste.length < n + 1) {
			return "<unknown code location>";
		}
		return ste[n].toString();
	}

	/**
	 * @return Current execution location
	 */
	public static String whereAmINow() {
		return printStackTraceElement(2);
	}

	/**
	 * @return Calling execution location for the current stack
	 */
	public static String whereAmICalledFrom() {
		return whereAmICalledFrom(1);
	}

	/**
	 * @return Calling execution location for the up n level from current stack
	 */
	public static String whereAmICalledFrom(int upLevel) {
		// Index 1 is this method and index 2 is its caller, so 3 + upLevel steps upLevel frames
		// above that caller. The no-argument form passes 1 to skip its own frame.
		return printStackTraceElement(3 + upLevel);
	}
}
