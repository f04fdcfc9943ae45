/*
 * Opens one physical connection through the driver and keeps it for a connection pool.
 * getConnection hands out that same connection object on every call, and close closes it and then
 * tells each registered ConnectionEventListener. Statement listeners are stored on the connection
 * itself, where the prepared statements find them when they close. The connection is linked back
 * to this object so those events can name it as their source.
 */
package com.fenvevo.jdbc;

import com.fenvevo.Driver;
import com.fenvevo.util.OSQLException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * A physical connection for a pool: it hands out its connection and tells listeners when it closes
 * and when the connection's prepared statements close.
 */
public class OscarPooledConnection implements PooledConnection {

	private final OscarJdbc2Connection connection;
	/**
	 * A copy-on-write list lets a listener add or remove listeners while close is notifying them.
	 */
	private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<ConnectionEventListener>();

	public OscarPooledConnection(String url, Properties info) throws SQLException {
		connection = (OscarJdbc2Connection) new Driver().connect(url, info);
		if (connection == null) {
			throw new OSQLException("OSCAR-00103", "08001", 103, url);
		}
		connection.setPc(this);
	}

	@Override
	public Connection getConnection() throws SQLException {
		return connection;
	}

	@Override
	public void close() throws SQLException {
		connection.close();
		ConnectionEvent event = new ConnectionEvent(this);
		for (ConnectionEventListener listener : listeners) {
			// Listeners hear of the close only after connection.close returned normally; if it
			// throws, none is told.
			listener.connectionClosed(event);
		}
	}

	@Override
	public void addConnectionEventListener(ConnectionEventListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeConnectionEventListener(ConnectionEventListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void addStatementEventListener(StatementEventListener listener) {
		connection.getStatementListeners().add(listener);
	}

	@Override
	public void removeStatementEventListener(StatementEventListener listener) {
		connection.getStatementListeners().remove(listener);
	}
}
