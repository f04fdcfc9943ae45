/*
 * Prepares the SQL on the server under a generated name as soon as the statement is built, unless
 * it is DDL, isNotSupportPrePare holds, or a subclass asks to wait. Because the statement is tied
 * to its text, every inherited call that takes a new SQL string fails after the closed check.
 * Closing first tells the statement listeners kept on the connection, with the connection's pooled
 * connection as the event source, and then runs the ordinary statement close. The
 * national-character setters pass straight to the plain string, stream and CLOB setters.
 */
package com.fenvevo.jdbc;

import com.fenvevo.core.BaseConnection;
import com.fenvevo.util.OSQLException;

import java.io.Reader;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

/**
 * A statement prepared on the server when it is created; the server's parameter description
 * comes back with the PREPARE.
 */
public class OscarPreparedStatement extends OscarStatement implements PreparedStatement {

	public OscarPreparedStatement(BaseConnection connection, String sql) throws SQLException {
		this(connection, sql, true);
	}

	/** With prepareNow false the PREPARE waits for the statement's first use, as the V2 statements do. */
	protected OscarPreparedStatement(BaseConnection connection, String sql, boolean prepareNow) throws SQLException {
		super(connection, sql);
		setStatementType(PREPAREDSTATEMENT);
		if (prepareNow && !ddlSql && !isNotSupportPrePare()) {
			// The name is "J" followed by the next count, e.g. J4. The fragments are cloned before
			// setSqlFragments runs, so the PREPARE sends the first fragment as it stood before
			// that call.
			m_statementName = "J" + getNextPreparedCount();
			m_origSqlFragments = m_sqlFragments.clone();
			setSqlFragments();
			connection.execSQL("PREPARE " + m_statementName + " AS " + m_origSqlFragments[0], this);
		}
	}

    /**
     * 绑定close事件
     * @throws SQLException
     */
    @Override
    public void close() throws SQLException {
        if (connection != null) {
            List<StatementEventListener> listeners= connection.getStatementListeners();
            StatementEvent evt = null;
            // The listeners are copied into an array first, so the loop stays steady if a listener
            // removes itself from the connection's list during its callback.
            StatementEventListener[] local = listeners.toArray((new StatementEventListener[listeners.size()]));
            for (int i = 0; i < local.length; i++) {
                StatementEventListener listener = local[i];
                // One event is built at the first listener and shared by the rest; with no
                // listeners none is made.
                if (evt == null) {
                    evt = new StatementEvent(connection.getPc(), this);
                }
                listener.statementClosed(evt);
            }
        }
        super.close();
    }

    /**
     *  预编译不允许直接执行SQL, 针对Statement对象
     */
    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        // checkClosed runs first, so a closed statement reports that it is closed rather than this
        // refusal.
        checkClosed();
        throw new OSQLException("OSCAR_00435", "88888", 435);
    }

    /**
     *  预编译不允许直接执行SQL, 针对Statement对象
     */
    @Override
    public int executeUpdate(String sql) throws SQLException {
        checkClosed();
        throw new OSQLException("OSCAR_00435", "88888", 435);
    }

    /**
     *  预编译不允许直接执行SQL, 针对Statement对象
     */
    @Override
    public boolean execute(String sql) throws SQLException {
        checkClosed();
        throw new OSQLException("OSCAR_00435", "88888", 435);
    }

    /**
     *  预编译不允许直接执行SQL, 针对Statement对象
     */
    @Override
    public void addBatch(String sql) throws SQLException {
        checkClosed();
        throw new OSQLException("OSCAR_00435", "88888", 435);
    }

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException {
		setString(parameterIndex, value);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		setCharacterStream(parameterIndex, value, length);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		setCharacterStream(parameterIndex, value);
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		setClob(parameterIndex, value);
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		setClob(parameterIndex, reader, length);
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		setClob(parameterIndex, reader);
	}
}
