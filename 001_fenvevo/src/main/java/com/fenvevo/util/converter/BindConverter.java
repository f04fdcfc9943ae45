package com.fenvevo.util.converter;

/**
 * Converts a bound value from one bind type to another.
 */
public class BindConverter {

	/** Converts value, bound with type from, to a value of type to. */
	public static Object convertBindValueByType(Object value, int from, int to) {
		return value;
	}
}
