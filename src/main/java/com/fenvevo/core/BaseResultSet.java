package com.fenvevo.core;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * A result of the server: rows with their fields, or a command status, chained to the next result
 * of the same query.
 */
public interface BaseResultSet extends ResultSet {

	ResultSet getNext();

	ResultSet getPrevious();

	void append(BaseResultSet next);

	boolean reallyResultSet();

	void setResultType(boolean resultType);

	String getStatusString();

	long getResultCount();

	long getInsertRowid();

	Field[] getFields();

	Field getTidField();

	int getColumnCount();

	int getTupleCount();

	List getTuples();

	byte[][] getCurrentRow();

	void setType(int type);

	void reInit(Field[] fields, List tuples, String status, long updateCount, long insertOID) throws SQLException;
}
