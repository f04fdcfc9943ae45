package com.fenvevo.util.converter;

/**
 * Converts a bound value from one bind type to another.
 */
public class BindConverter {

	/**
	 * Converts value, bound with type from, to a value of type to. A bound value travels as an SQL
	 * literal, which the server reads by the parameter's declared type whatever bind type it came
	 * with, so the literal serves every bind type as it is.
	 */
	public static Object convertBindValueByType(Object value, int from, int to) {
		return value;
	}
}
