package com.fenvevo.sql;

/**
 * The driver's date; valueOf(String) is java.sql.Date's.
 */
public class Date extends java.sql.Date {

	private static final long serialVersionUID = 1L;

	public Date(long millis) {
		super(millis);
	}
}
