package com.fenvevo.jdbc;

/**
 * A reference to a binary file kept outside the database, known by its locator.
 */
public class OscarBfile {

	private final String locator;

	public OscarBfile(String locator) {
		this.locator = locator;
	}

	/** The server locator of this file. */
	public String getLocatorStr() {
		return locator;
	}
}
