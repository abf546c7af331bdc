/*
 * Static string checks: whether text is null or empty, and whether Integer.parseInt accepts it
 * (null gives false).
 */
package org.norrenia.common.config;

public class StringUtils {
	public static boolean IsNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean tryParseInt(String value) {
		try {
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
