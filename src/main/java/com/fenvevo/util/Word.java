package com.fenvevo.util;

/**
 * One token of an SQL text with its position in that text.
 */
public class Word {

	private final int tokenBegin;

	private final int tokenEnd;

	private final String tokentext;

	/**
	 * @param tokenBegin index of the token's first character in the SQL
	 * @param tokenEnd index just past the token's last character
	 * @param tokentext the token's text
	 */
	public Word(int tokenBegin, int tokenEnd, String tokentext) {
		this.tokenBegin = tokenBegin;
		this.tokenEnd = tokenEnd;
		this.tokentext = tokentext;
	}

	/**
	 * Returns the index of the token's first character in the SQL.
	 */
	public int getTokenBegin() {
		return tokenBegin;
	}

	/**
	 * Returns the index just past the token in the SQL.
	 */
	public int getTokenEnd() {
		return tokenEnd;
	}

	/**
	 * Returns the token's text as written, quotes included.
	 */
	public String getTokentext() {
		return tokentext;
	}
}
