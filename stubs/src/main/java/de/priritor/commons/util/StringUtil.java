package de.priritor.commons.util;

import com.priritor.samlwrapper.api.Utils;

/**
 * Stand-in for the maker's commons string utilities: only the members this project calls.
 */
public class StringUtil {

	private StringUtil() {
	}

	public static boolean isNullOrEmpty(String string) {
		return string == null || string.isEmpty();
	}

	/**
	 * Makes a value from a request safe for a log line.
	 */
	public static String sanitize(String string) {
		return Utils.replacePatternBreakingCharacters(string);
	}
}
