package com.pelnelio.java.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Text helpers shared by the utility library.
 */
public final class TextUtils {

	private TextUtils() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean hasContent(String s) {
		return !isEmpty(s);
	}

	public static boolean isBlank(String s) {
		return s == null || s.isBlank();
	}

	/**
	 * Splits "key=value" at the first '=' into a trimmed key and value.
	 *
	 * @return the key and value, or null when there is no '=' or the key is empty
	 */
	public static String[] readKeyValue(String line) {
		int idx = line == null ? -1 : line.indexOf('=');
		if (idx < 0) {
			return null;
		}
		String key = line.substring(0, idx).trim();
		if (key.isEmpty()) {
			return null;
		}
		return new String[] { key, line.substring(idx + 1).trim() };
	}

	/**
	 * Resolves the backslash escapes of a value: \n, \r, \t, and any other escaped character as
	 * itself.
	 */
	public static String escapeValue(String value) {
		if (value == null || value.indexOf('\\') < 0) {
			return value;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length()) {
				c = value.charAt(++i);
				switch (c) {
				case 'n' -> sb.append('\n');
				case 'r' -> sb.append('\r');
				case 't' -> sb.append('\t');
				default -> sb.append(c);
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String catenateStrings(Collection<String> strings, String separator) {
		return String.join(separator, strings);
	}

	/**
	 * Splits at every occurrence of the character, keeping empty parts: "1.2." gives "1", "2", "".
	 */
	public static List<String> splitByCharacterToList(String s, char c) {
		List<String> parts = new ArrayList<>();
		int start = 0;
		for (int idx = s.indexOf(c); idx >= 0; idx = s.indexOf(c, start)) {
			parts.add(s.substring(start, idx));
			start = idx + 1;
		}
		parts.add(s.substring(start));
		return parts;
	}

	/**
	 * @return the text with its first character in upper case
	 */
	public static String titleCase(String s) {
		if (isEmpty(s)) {
			return s;
		}
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/**
	 * @return the text as a quoted C string literal
	 */
	public static String quote(String s, char quote) {
		StringBuilder sb = new StringBuilder(s.length() + 2).append(quote);
		for (char c : s.toCharArray()) {
			switch (c) {
			case '\n' -> sb.append("\\n");
			case '\r' -> sb.append("\\r");
			case '\t' -> sb.append("\\t");
			default -> {
				if (c == quote || c == '\\') {
					sb.append('\\');
				}
				sb.append(c);
			}
			}
		}
		return sb.append(quote).toString();
	}

	/**
	 * @return the text of a value, arrays element by element
	 */
	public static String print(Object o) {
		if (o == null || !o.getClass().isArray()) {
			return String.valueOf(o);
		}
		List<String> items = new ArrayList<>();
		for (int i = 0; i < Array.getLength(o); i++) {
			items.add(print(Array.get(o, i)));
		}
		return "[" + catenateStrings(items, ", ") + "]";
	}
}
