package com.fenvevo.util;

/**
 * Binary values in the server's text form.
 */
public class OSCARbyte {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private OSCARbyte() {
	}

	/**
	 * The body of a bytea literal in hex form, without the quotes: {1, 2, -1} gives "\x0102ff".
	 */
	public static String toOSCARString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(2 + bytes.length * 2).append("\\x");
		for (byte b : bytes) {
			sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
		}
		return sb.toString();
	}
}
