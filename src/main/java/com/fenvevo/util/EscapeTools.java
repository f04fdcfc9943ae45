package com.fenvevo.util;

/**
 * Helpers that turn values into SQL text.
 */
public class EscapeTools {

	private EscapeTools() {
	}

	/**
	 * Turns a value into a single-quoted SQL string literal, doubling each single quote inside it:
	 * {@code it's} gives {@code 'it''s'}. A null value gives {@code NULL}.
	 */
	public static String toSingleQuotationMarks(String value) {
		if (value == null) {
			return "NULL";
		}
		StringBuilder sb = new StringBuilder(value.length() + 8);
		sb.append('\'');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\'') {
				sb.append('\'');
			}
			sb.append(c);
		}
		sb.append('\'');
		return sb.toString();
	}
}
