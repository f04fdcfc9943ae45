package com.fenvevo.util;

import java.sql.Statement;

/**
 * Narrows the driver's long counts to the int results of the JDBC methods.
 */
public class CommonUtil {

	/** Counts past the int range are reported as Statement.SUCCESS_NO_INFO. */
	public static int convertToInt(long value) {
		return value > Integer.MAX_VALUE || value < Integer.MIN_VALUE ? Statement.SUCCESS_NO_INFO : (int) value;
	}

	public static int[] convertToInt(long[] values) {
		if (values == null) {
			return null;
		}
		int[] result = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = convertToInt(values[i]);
		}
		return result;
	}
}
