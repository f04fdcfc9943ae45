/*
 * Wraps an array value as the text of its elements. Only getArray() returns data. Every other
 * Array method, including free, throws the driver's not-implemented error.
 */
package com.fenvevo.jdbc;

import com.fenvevo.Driver;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * An array value read from a result: its elements in their text form.
 */
public class OscarArray implements Array {

	/**
	 * Kept as the caller passed it. The constructor does not copy it, so later changes the caller
	 * makes to that array show through here.
	 */
	private final String[] elements;

	public OscarArray(String[] elements) {
		this.elements = elements;
	}

	@Override
	public Object getArray() throws SQLException {
		// Cloning hands each caller a fresh String[], so editing the result cannot change this
		// object's elements.
		return elements.clone();
	}

	@Override
	public String getBaseTypeName() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public int getBaseType() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public Object getArray(Map<String, Class<?>> map) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public Object getArray(long index, int count) throws SQLException {
		// Slicing by index is not supported. Callers can take getArray() and cut the range
		// themselves, remembering that JDBC indexes start at 1.
		throw Driver.notImplemented();
	}

	@Override
	public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public ResultSet getResultSet(long index, int count) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
		throw Driver.notImplemented();
	}

	@Override
	public void free() throws SQLException {
		// This throws instead of doing nothing, so code that releases arrays must catch the
		// SQLException.
		throw Driver.notImplemented();
	}
}
