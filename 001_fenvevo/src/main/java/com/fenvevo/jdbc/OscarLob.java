package com.fenvevo.jdbc;

import java.sql.SQLException;

/**
 * A large object whose locator lives on the server, temporary or tied to a table column.
 */
public interface OscarLob {

	/** Releases the server copy of a LOB that belongs to a table column. */
	void freePersist() throws SQLException;

	/** Releases the server copy of a temporary LOB. */
	void freeTemporary() throws SQLException;

	/** Tells whether this LOB was created for a table column. */
	boolean isTableIdLob();

	/** Tells whether this LOB is temporary. */
	boolean isTempLob();

	/** Marks this LOB as temporary or not. */
	void setTempLob(boolean tempLob);
}
