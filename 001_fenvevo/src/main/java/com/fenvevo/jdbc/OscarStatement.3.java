package com.fenvevo.jdbc;

import com.fenvevo.Driver;
import com.fenvevo.core.BaseConnection;
import com.fenvevo.core.BaseResultSet;
import com.fenvevo.core.BaseStatement;
import com.fenvevo.core.Encoding;
import com.fenvevo.util.OSCARbyte;
import com.fenvevo.util.OSQLException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Statement that binds parameters either by storing raw values (when prepare is not supported) or
 * through typed setObject calls. Large strings and byte arrays are bound as LOBs, which this
 * statement tracks.
 */
public class OscarStatement implements BaseStatement, Statement {
    protected BaseConnection connection;
    protected Encoding clientEncoding;
    protected boolean replaceProcessingEnabled = true;
    protected BaseResultSet result = null;
    protected StringBuffer sbuf = new StringBuffer(32);
    /**
     * m_binds, m_lobs and m_bindTypes are parallel arrays indexed by parameterIndex - 1.
     */
    protected Object[] m_binds = new Object[0];
    protected OscarLob[] m_lobs = new OscarLob[0];
    protected Hashtable<Integer, Character> tableTypes = new Hashtable();
    protected int[] m_bindTypes = new int[0];
    protected OscarParaMetaData pMetaData;
    protected boolean isClosed = false;
    protected Vector<OscarLob> tempResource = new Vector();
    protected boolean hasEscapeChar = false;
    /**
     * Both log levels are read once, when the statement is created. Level 2 logs every bound
     * value, level 1 only errors.
     */
    protected boolean logFlag = Driver.getLogLevel() >= 2;
    protected boolean stLogFlag = Driver.getLogLevel() >= 1;
    protected int sessionId;
    protected int pid;

    protected void checkConnectionClosed(Exception e) {
        try {
            // Only results 1 and 2 are treated as a lost connection; any other result leaves the
            // statement open.
            switch(ExceptionUtil.isConnectionClosed(e)) {
            case 1:
            case 2:
                if (this.getConnection() != null) {
                    this.getConnection().close();
                }

                // A slave connection's statement is only flagged closed; otherwise close() runs
                // fully.
                if (this.connection.isSlave()) {
                    this.isClosed = true;
                } else {
                    this.close();
                }
            }
        } catch (SQLException e1) {
            if (this.stLogFlag) {
                Driver.writeLog("OscarStatement.class checkConnectionClosed() ::" + e1.getMessage());
            }

            this.isClosed = true;
        }
    }

    protected String replaceProcessing(String osql) throws SQLException {
        if (this.replaceProcessingEnabled) {
            Object escapedSqlResult = EscapeProcessor.escapeSQL(osql, true);
            // escapeSQL may return either the rewritten SQL or a result object; only the SQL text
            // from it is used.
            return (String)(escapedSqlResult instanceof String ? (String)escapedSqlResult : ((EscapeProcessorResult)escapedSqlResult).escapedSql);
        } else {
            return osql;
        }
    }

    public int getInsertRowid() throws SQLException {
        // Returns 0 when nothing has run yet. The cast to int drops the high bits of a row id
        // above Integer.MAX_VALUE.
        return this.result == null ? 0 : (int)this.result.getInsertRowid();
    }

    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        if (this.logFlag) {
            Driver.writeLog(this.sessionId, this.pid, OscarStatement.class + ", setNull(int parameterIndex, int sqlType),parameterIndex: " + parameterIndex + ",sqlType: " + sqlType);
        }

        this.checkClosed();
        short l_dbType = 0;
        switch(sqlType) {
        case -7:
        case 16:
            l_dbType = 0;
            break;
        case -6:
            l_dbType = 0;
            break;
        case -5:
            l_dbType = 0;
            break;
        case -4:
        case -3:
            l_dbType = 0;
            break;
        case -2:
            l_dbType = 0;
            break;
        case -1:
            l_dbType = 0;
            break;
        case 0:
        default:
            l_dbType = 0;
            break;
        case 1:
            l_dbType = 0;
            break;
        case 2:
        case 3:
            l_dbType = 0;
            break;
        case 4:
            l_dbType = 0;
            break;
        case 5:
            l_dbType = 0;
            break;
        case 6:
            l_dbType = 0;
            break;
        case 7:
            l_dbType = 0;
            break;
        case 8:
            l_dbType = 0;
            break;
        case 12:
            l_dbType = 0;
            break;
        case 91:
            l_dbType = 0;
            break;
        case 92:
            l_dbType = 0;
            break;
        case 93:
            l_dbType = 0;
            break;
        case 1111:
            l_dbType = 0;
            break;
        case 2004:
            // Only BLOB (2004) and CLOB (2005) get their own server types, 50 and 51; every other
            // java.sql.Types code, including unknown ones, binds as type 0.
            l_dbType = 50;
            break;
        case 2005:
            l_dbType = 51;
        }

        // The null is sent as the literal text "null", not as a marker.
        this.bind(parameterIndex, "null", l_dbType);
    }

    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        if (this.logFlag) {
            Driver.writeLog(this.sessionId, this.pid, OscarStatement.class + ", setBoolean(int parameterIndex, boolean x),parameterIndex: " + parameterIndex + ",x: " + x);
        }

        this.checkClosed();
        // Without server-side prepare, the raw value is stored in m_binds at index parameterIndex
        // - 1, so indexes start at 1 and index 0 throws ArrayIndexOutOfBoundsException. With
        // prepare, parameter metadata is fetched once, lazily, and the value goes through
        // setObject using the parameter's declared type.
        if (this.isNotSupportPrePare()) {
            this.m_binds[parameterIndex - 1] = x;
        } else {
            if (this.pMetaData == null) {
                this.pMetaData = (OscarParaMetaData)this.getParameterMetaData();
            }

            // Booleans are sent as the strings "1" and "0", converted to the declared parameter
            // type.
            if (x) {
                this.setObject(parameterIndex, "1", this.pMetaData.getParameterType(parameterIndex));
            } else {
                this.setObject(parameterIndex, "0", this.pMetaData.getParameterType(parameterIndex));
            }
        }

    }

    public void setByte(int parameterIndex, byte x) throws SQLException {
        if (this.logFlag) {
            Driver.writeLog(this.sessionId, this.pid, OscarStatement.class + ", setByte(int parameterIndex, byte x),parameterIndex: " + parameterIndex + ",x: " + x);
        }

        this.checkClosed();
        if (this.isNotSupportPrePare()) {
            this.m_binds[parameterIndex - 1] = x;
        } else {
            if (this.pMetaData == null) {
                this.pMetaData = (OscarParaMetaData)this.getParameterMetaData();
            }

            this.setObject(parameterIndex, Byte.valueOf(x), this.pMetaData.getParameterType(parameterIndex));
        }

    }

    public void setShort(int parameterIndex, short x) throws SQLException {
        if (this.logFlag) {
            Driver.writeLog(this.sessionId, this.pid, OscarStatement.class + ", setShort(int parameterIndex, short x),parameterIndex: " + parameterIndex + ",x: " + x);
        }

        this.checkClosed();
        if (this.isNotSupportPrePare()) {
            this.m_binds[parameterIndex - 1] = x;
        } else {
            if (this.pMetaData == null) {
                this.pMetaData = (OscarParaMetaData)this.getParameterMetaData();
            }

            this.setObject(parameterIndex, Short.valueOf(x), this.pMetaData.getParameterType(parameterIndex));
        }

    }

    public void setInt(int parameterIndex, int x) throws SQLException {
        if (this.logFlag) {
            Driver.writeLog(this.sessionId, this.pid, OscarStatement.class + ", setInt(int parameterIndex, int x),parameterIndex: " + parameterIndex + ",x: " + x);
        }

        this.checkClosed();
        if (this.isNotSupportPrePare()) {
            this.m_binds[parameterIndex - 1] = x;
        } else {
            if (this.pMetaData == null) {
                this.pMetaData = (OscarParaMetaData)this.getParameterMetaData();
            }

            this.setObject(parameterIndex, Integer.valueOf(x), this.pMetaData.getParameterType(parameterIndex));
        }

    }

    public void setLong(int parameterIndex, long x) throws SQLException {
        if (this.logFlag) {
            Driver.writeLog(this.sessionId, this.pid, OscarStatement.class + ", setLong(int parameterIndex, long x),parameterIndex: " + parameterIndex + ",x: " + x);
        }

        this.checkClosed();
        if (this.isNotSupportPrePare()) {
            this.m_binds[parameterIndex - 1] = x;
        } else {
            if (this.pMetaData == null) {
                this.pMetaData = (OscarParaMetaData)this.getParameterMetaData();
            }

            this.setObject(parameterIndex, Long.valueOf(x), this.pMetaData.getParameterType(parameterIndex));
        }

    }

    public void setFloat(int parameterIndex, float x) throws SQLException {
        if (this.logFlag) {
            Driver.writeLog(this.sessionId, this.pid, OscarStatement.class + ", setFloat(int parameterIndex, float x),parameterIndex: " + parameterIndex + ",x: " + x);
        }

        this.checkClosed();
        if (this.isNotSupportPrePare()) {
            this.m_binds[parameterIndex - 1] = new Float(x);
        } else {
            if (this.pMetaData == null) {
                this.pMetaData = (OscarParaMetaData)this.getParameterMetaData();
            }

            this.setObject(parameterIndex, new Float(x), this.pMetaData.getParameterType(parameterIndex));
        }

    }

    public void setDouble(int parameterIndex, double x) throws SQLException {
        if (this.logFlag) {
            Driver.writeLog(this.sessionId, this.pid, OscarStatement.class + ", setDouble(int parameterIndex, double x),parameterIndex: " + parameterIndex + ",x: " + x);
        }

        this.checkClosed();
        if (this.isNotSupportPrePare()) {
            this.m_binds[parameterIndex - 1] = new Double(x);
        } else {
            if (this.pMetaData == null) {
                this.pMetaData = (OscarParaMetaData)this.getParameterMetaData();
            }

            this.setObject(parameterIndex, new Double(x), this.pMetaData.getParameterType(parameterIndex));
        }

    }

    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        if (this.logFlag) {
            Driver.writeLog(this.sessionId, this.pid, OscarStatement.class + ", setBigDecimal(int parameterIndex, BigDecimal x),parameterIndex: " + parameterIndex + ",x: " + x);
        }

        this.checkClosed();
        if (this.isNotSupportPrePare()) {
            this.m_binds[parameterIndex - 1] = x;
        } else {
            if (this.pMetaData == null) {
                this.pMetaData = (OscarParaMetaData)this.getParameterMetaData();
            }

            // A null BigDecimal becomes a typed null only on the prepare path; on the other path
            // null is stored as is.
            if (x == null) {
                this.setNull(parameterIndex, this.pMetaData.getParameterType(parameterIndex));
            } else {
                this.setObject(parameterIndex, x, this.pMetaData.getParameterType(parameterIndex));
            }
        }

    }

    public void setString(int i, String x) throws SQLException {
        if (this.logFlag) {
            Driver.writeLog(this.sessionId, this.pid, OscarStatement.class + ", setString(int i, String x),i: " + i + ",x: " + x);
        }

        this.checkClosed();
        if (this.isNotSupportPrePare()) {
            this.m_binds[i - 1] = x;
        } else {
            if (this.pMetaData == null) {
                this.pMetaData = (OscarParaMetaData)this.getParameterMetaData();
            }

            int paramtype = this.pMetaData.getParameterType(i);
            switch(paramtype) {
            case 2005:
                if (x == null) {
                    this.setObject(i, (Object)null);
                    this.m_lobs[i - 1] = null;
                } else if (x.length() > 1000) {
                    // Long text goes into a CLOB, tied to the target table when it is a plain relation
                    OscarClob clob = null;
                    int tableOid = this.pMetaData.getParameterRelOid(i);
                    if (tableOid != 0) {
                        // Relation kinds are cached per table oid, so getRelKind runs at most once
                        // per table for this statement.
                        Character tableType = (Character)this.tableTypes.get(tableOid);
                        if (tableType == null) {
                            tableType = this.getRelKind(tableOid);
                            this.tableTypes.put(tableOid, tableType);
                        }

                        if (tableType == 'r') {
                            int colIndex = this.pMetaData.getParameterRelColIndex(i);
                            clob = OscarClob.createForTable(this.getConnection(), tableOid, colIndex);
                        } else {
                            clob = ((OscarJdbc2Connection)this.connection).createClob();
                        }
                    } else {
                        clob = ((OscarJdbc2Connection)this.connection).createClob();
                    }

                    clob.setString(1L, x);
                    this.setObject(i, clob);
                    this.m_lobs[i - 1] = clob;
                } else {
                    this.setObject(i, x, paramtype);
                    this.m_lobs[i - 1] = null;
                }

                // Temporary and table-id LOBs are kept in tempResource so they can be released
                // later; other LOB kinds are not tracked.
                if (this.m_lobs[i - 1] != null && (this.m_lobs[i - 1].isTempLob() || this.m_lobs[i - 1].isTableIdLob())) {
                    this.tempResource.add(this.m_lobs[i - 1]);
                }
                break;
            default:
                this.setObject(i, x, paramtype);
            }
        }

    }

    public void setBlobString(int parameterIndex, Object x, int type) throws SQLException {
        if (this.pMetaData == null) {
            this.pMetaData = (OscarParaMetaData)this.getParameterMetaData();
        }

        if (x == null) {
            this.setObject(parameterIndex, (Object)null);
            this.m_lobs[parameterIndex - 1] = null;
        } else if (x instanceof byte[]) {
            byte[] bytes = (byte[])x;
            // Byte values over 4000 bytes go into a BLOB, chosen the same way as the CLOB in
            // setString. Shorter ones are turned into a string literal with
            // OSCARbyte.toOSCARString and bound with type 0.
            if (bytes.length > 4000) {
                OscarBlob blob = null;
                int tableOid = this.pMetaData.getParameterRelOid(parameterIndex);
                if (tableOid != 0) {
                    Character tableType = (Character)this.tableTypes.get(tableOid);
                    if (tableType == null) {
                        tableType = this.getRelKind(tableOid);
                        this.tableTypes.put(tableOid, tableType);
                    }

                    if (tableType == 'r') {
                        int colIndex = this.pMetaData.getParameterRelColIndex(parameterIndex);
                        blob = OscarBlob.createForTable(this.getConnection(), tableOid, colIndex);
                    } else {
                        blob = ((OscarJdbc2Connection)this.connection).createBlob();
                    }
                } else {
                    blob = ((OscarJdbc2Connection)this.connection).createBlob();
                }

                blob.setBytes(1L, bytes);
                this.setObject(parameterIndex, blob);
                this.m_lobs[parameterIndex - 1] = blob;
            } else {
                this.setString(parameterIndex, OSCARbyte.toOSCARString((byte[])x), 0);
                this.m_lobs[parameterIndex - 1] = null;
            }
        }

        // This registration runs for every path, including the null path, so it reads whatever the
        // slot holds after the branches above.
        if (this.m_lobs[parameterIndex - 1] != null && (this.m_lobs[parameterIndex - 1].isTempLob() || this.m_lobs[parameterIndex - 1].isTableIdLob())) {
            this.tempResource.add(this.m_lobs[parameterIndex - 1]);
        }

    }

    public void setString(int parameterIndex, String x, int type) throws SQLException {
        if (this.logFlag) {
            Driver.writeLog(this.sessionId, this.pid, OscarStatement.class + ", setString(int parameterIndex, String x, int type),parameterIndex: " + parameterIndex + ",x: " + x + ",type: " + type);
        }

        this.checkClosed();
        if (x == null) {
            // A null string binds as a VARCHAR (12) null, which setNull maps to type 0.
            this.setNull(parameterIndex, 12);
        } else {
            // sbuf is one buffer shared by every call on this statement, so building and binding
            // the literal happen under its lock. The capacity leaves about 10% room for escapes,
            // e.g. 110 chars for a 100-char value.
            synchronized(this.sbuf) {
                this.sbuf.setLength(0);
                this.sbuf.ensureCapacity(x.length() + x.length() / 10);
                this.sbuf.append('\'');
                char c = 0;

                // Quote the literal, escaping according to the server's transfer type
                for(int i = 0; i < x.length(); ++i) {
                    c = x.charAt(i);
                    if (this.connection.getVersion().getTransferType() == 1) {
                        if (c == '\\' || c == '\'') {
                            this.sbuf.append('\\');
                        }
                    } else if (this.connection.getVersion().getTransferType() == 2 && c == '\'') {
                        this.sbuf.append('\'');
                        // hasEscapeChar is only ever set here, never cleared, so it stays true for
                        // later bindings on this statement.
                        if (!this.hasEscapeChar) {
                            this.hasEscapeChar = true;
                        }
                    }

                    this.sbuf.append(c);
                }

                this.sbuf.append('\'');
                this.bind(parameterIndex, this.sbuf.toString(), type);
            }
        }
    }

    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        if (this.logFlag) {
            Driver.writeLog(this.sessionId, this.pid, OscarStatement.class + ", setBytes(int parameterIndex, byte x[]),parameterIndex: " + parameterIndex + ",x: " + (x == null ? "null" : Arrays.toString(x)));
        }

        this.checkClosed();
        if (this.isNotSupportPrePare()) {
            // Without prepare, the bytes are stored as text decoded in the client encoding, not as
            // raw bytes.
            this.m_binds[parameterIndex - 1] = this.clientEncoding.decode(x);
        } else {
            if (this.pMetaData == null) {
                this.pMetaData = (OscarParaMetaData)this.getParameterMetaData();
            }

            this.setObject(parameterIndex, x, this.pMetaData.getParameterType(parameterIndex));
        }

    }

    public void setDate(int parameterIndex, Date x) throws SQLException {
        if (this.logFlag) {
            Driver.writeLog(this.sessionId, this.pid, OscarStatement.class + ", setDate(int parameterIndex, java.sql.Date x),parameterIndex: " + parameterIndex + ",x: " + x);
        }

        this.checkClosed();
        if (this.isNotSupportPrePare()) {
            this.m_binds[parameterIndex - 1] = x.toString();
        } else {
            if (this.pMetaData == null) {
                this.pMetaData = (OscarParaMetaData)this.getParameterMetaData();
            }

            this.setObject(parameterIndex, x, this.pMetaData.getParameterType(parameterIndex));
        }

    }

    public void setTime(int parameterIndex, Time x) throws SQLException {
        if (this.logFlag) {
            Driver.writeLog(this.sessionId, this.pid, OscarStatement.class + ", setTime(int parameterIndex, Time x),parameterIndex: " + parameterIndex + ",x: " + x);
        }

        this.checkClosed();
        if (this.isNotSupportPrePare()) {
            this.m_binds[parameterIndex - 1] = x.toString();
        } else {
            if (this.pMetaData == null) {
                this.pMetaData = (OscarParaMetaData)this.getParameterMetaData();
            }

            this.setObject(parameterIndex, x, this.pMetaData.getParameterType(parameterIndex));
        }

    }

    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        if (this.logFlag) {
            Driver.writeLog(this.sessionId, this.pid, OscarStatement.class + ", setTime(int parameterIndex, Timestamp x),parameterIndex: " + parameterIndex + ",x: " + x);
        }

        this.checkClosed();
        if (this.isNotSupportPrePare()) {
            this.m_binds[parameterIndex - 1] = x.toString();
        } else {
            if (this.pMetaData == null) {
                this.pMetaData = (OscarParaMetaData)this.getParameterMetaData();
            }

            this.setObject(parameterIndex, x, this.pMetaData.getParameterType(parameterIndex));
        }

    }

    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        this.checkClosed();
        if (this.pMetaData == null) {
            this.pMetaData = (OscarParaMetaData)this.getParameterMetaData();
        }

        // Only LONGVARCHAR (-1), CHAR (1) and VARCHAR (12) parameters accept a Unicode stream; any
        // other type fails with OSCAR-00410.
        switch(this.pMetaData.getParameterType(parameterIndex)) {
        case -1:
        case 1:
        case 12:
            try {
                if (x == null) {
                    this.setString(parameterIndex, (String)null, 0);
                    return;
                }

                // The stream is read as UTF-16BE in a single read call of up to length chars. If
                // the stream is already at its end, read returns -1, which is clamped to 0 and
                // binds an empty string.
                InputStreamReader l_inStream = new InputStreamReader(x, "UTF-16BE");
                char[] l_chars = new char[length];
                int l_charsRead = l_inStream.read(l_chars, 0, length);
                this.setString(parameterIndex, new String(l_chars, 0, Math.max(l_charsRead, 0)), 0);
                return;
            } catch (UnsupportedEncodingException l_uee) {
                throw new OSQLException("OSCAR-00303", "88888", 303, l_uee.getMessage(), l_uee);
            } catch (IOException l_ioe) {
                throw new OSQLException("OSCAR-00303", "88888", 303, l_ioe.getMessage(), l_ioe);
            }
        default:
            throw new OSQLException("OSCAR-00410", "88888", 410);
        }
    }

    public void clearParameters() throws SQLException {
        this.checkClosed();
        // Clearing resets the values, LOB slots and bind types together. This relies on m_lobs and
        // m_bindTypes being at least as long as m_binds. LOBs already in tempResource are not
        // released here.
        if (this.m_binds != null) {
            for(int i = 0; i < this.m_binds.length; ++i) {
                this.m_binds[i] = null;
                this.m_lobs[i] = null;
                this.m_bindTypes[i] = 0;
            }
        }

    }

    public void freeBindedLob(OscarLob lob, int type) throws SQLException {
        // Only types -2, -1 and -3 release a LOB. A temporary LOB is freed as temporary, a
        // table-id LOB as persistent, and any other LOB is left alone.
        if (lob != null && (type == -2 || type == -1 || type == -3)) {
            if (lob.isTempLob()) {
                lob.freeTemporary();
            } else if (lob.isTableIdLob()) {
                lob.freePersist();
            }
        }

    }
}
