package com.pelnelio.java.utils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A small on/off rule set.<br>
 * <br>
 * <b>Syntax</b><br>
 * The rule set has a global value, either ON or OFF. The default is ON.<br>
 * <br>
 * Each rule line is trimmed and then handled by its first character:
 * <ul>
 * <li>A lone + sets the global value to ON.</li>
 * <li>A lone - sets the global value to OFF.</li>
 * <li>A leading + followed by a value adds that value to the includes (and drops it from the excludes).</li>
 * <li>A leading - followed by a value adds that value to the excludes (and drops it from the includes).</li>
 * </ul>
 * All other lines are ignored.<br>
 */
public class OnOffRule {

	/**
	 * Creates a rule with the given global value and no includes or excludes.
	 *
	 * @param on
	 *            make this rule 'on' or 'off' with no exceptions.
	 * @return the rule object
	 */
	public static OnOffRule createDefault(boolean on) {
		OnOffRule oor = new OnOffRule();
		oor.globalRule = on;
		return oor;
	}

	/**
	 * Reads a file line by line and calls {@link #read(LineNumberReader)}.
	 *
	 * @param f
	 * @return a working rule object
	 * @throws IOException
	 *             if something goes wrong when reading the file/data stream.
	 */
	public static OnOffRule read(File f) throws IOException {
		try (LineNumberReader lnr = new LineNumberReader(new FileReader(f))) {
			return read(lnr);
		}
	}

	/**
	 * Gather rules from a reader. Each line must start with a + or - sign. Otherwise that line is ignored.
	 *
	 * @param lnr
	 * @return a working rule object
	 * @throws IOException
	 *             if something goes wrong when reading the file/data stream.
	 */
	public static OnOffRule read(LineNumberReader lnr) throws IOException {
		// This starts from the constructor's default, so the global value stays ON unless a lone
		// '-' line appears.
		OnOffRule rules = new OnOffRule();
		String line;
		while ((line = lnr.readLine()) != null) {
			rules.addLine(line);
		}
		return rules;
	}

	/**
	 * Adds all of the text lines as rules (in order read) to a rule object.
	 *
	 * @param lines
	 * @return a working rule object
	 */
	public static OnOffRule read(String... lines) {
		OnOffRule rules = createDefault(true);
		if (lines != null) {
			for (String s : lines) {
				rules.addLine(s);
			}
		}
		return rules;
	}

	/**
	 * Creates a NEW rule starting with +, and flattens out all the given rules into it in order. The global value of the last non-null rule wins.
	 *
	 * @param rules
	 * @return a new rule object
	 */
	public static OnOffRule concatenate(OnOffRule... rules) {
		OnOffRule oor = createDefault(true);
		// Rules are applied in order, so a later rule overrides an earlier one. An include from a
		// later rule removes the same value from the excludes, and vice versa. Null entries are
		// skipped.
		for (OnOffRule r : rules) {
			if (r != null) {
				// The global value is taken from every non-null rule, even one that never had a
				// lone sign line and so just kept its default ON.
				oor.globalRule = r.globalRule;
				for (String inc : r.includes) {
					if (!oor.includes.contains(inc)) {
						oor.includes.add(inc);
					}
					if (oor.excludes.contains(inc)) {
						oor.excludes.remove(inc);
					}
				}

				for (String exc : r.excludes) {
					if (!oor.excludes.contains(exc)) {
						oor.excludes.add(exc);
					}
					if (oor.includes.contains(exc)) {
						oor.includes.remove(exc);
					}
				}
			}
		}

		return oor;
	}

	private boolean globalRule = true;
	private final List<String> includes = new ArrayList<>();
	private final List<String> excludes = new ArrayList<>();

	private OnOffRule() {
		// hidden
	}

	/**
	 * @param line
	 */
	private void addLine(String line) {
		// The line must not be null, since trim() is called on it. Lines that start with neither
		// sign, including empty ones, change nothing.
		line = line.trim();
		if (line.startsWith("+")) {
			if (line.length() == 1) {
				globalRule = true;
			} else {
				// Only the sign is removed. For "+ foo" the stored value is " foo", with its
				// leading space.
				String s = line.substring(1);
				if (excludes.contains(s)) {
					excludes.remove(s);
				}
				includes.add(s);
			}
		} else if (line.startsWith("-")) {
			if (line.length() == 1) {
				globalRule = false;
			} else {
				String s = line.substring(1);
				if (includes.contains(s)) {
					includes.remove(s);
				}
				excludes.add(s);
			}
		}
	}

	/**
	 * @return the global rule, which applies where no include or exclude overrides it.
	 */
	public boolean globalRule() {
		return globalRule;
	}

	/**
	 * @return additional rules to INCLUDE beside the global rule.
	 */
	public String[] includes() {
		// This builds a fresh array on each call, so callers cannot change the rule's lists
		// through it.
		return includes.toArray(new String[includes.size()]);
	}

	/**
	 * @return additional rules to EXCLUDE beside the global rule.
	 */
	public String[] excludes() {
		return excludes.toArray(new String[excludes.size()]);
	}

	@Override
	public String toString() {
		// For example, global OFF with include "a" and exclude "b" gives "-;+a;-b".
		StringBuilder sb = new StringBuilder();
		sb.append(globalRule ? '+' : '-');
		for (String r : includes) {
			sb.append(";+" + r);
		}

		for (String r : excludes) {
			sb.append(";-" + r);
		}
		return sb.toString();
	}

}
