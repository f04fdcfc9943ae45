/*
 * Prepared-statement layer that turns parameter rows into server batch packets, optionally
 * encrypting bound values first. The constructor reads a compatibility setting. When the
 * connection has column encryption enabled, it also builds a static table, shared by all
 * instances, that maps bind type codes to value handlers. prepare() derives a PREPARE text and the
 * execute fragments. addBatch() queues a row either into the batch list or into a streaming
 * BatchDataStream. executeLargeBatch() and executeBatchAsyn() choose a mark code and send the rows
 * through the query executor in a BatchProcessPacketV2. bind() encrypts a value only when its type
 * has a handler and its parameter has a descriptor. Descriptors are fetched once per statement
 * from a server procedure.
 */
package com.fenvevo.jdbc;

import com.fenvevo.Driver;
import com.fenvevo.core.BaseConnection;
import com.fenvevo.core.BaseResultSet;
import com.fenvevo.core.Field;
import com.fenvevo.jdbc.ae.ParameterEncryptionDesc;
import com.fenvevo.jdbc.ae.valuehandler.BoolValueHandler;
import com.fenvevo.jdbc.ae.valuehandler.ByteValueHandler;
import com.fenvevo.jdbc.ae.valuehandler.BytesValueHandler;
import com.fenvevo.jdbc.ae.valuehandler.DateValueHandler;
import com.fenvevo.jdbc.ae.valuehandler.DoubleValueHandler;
import com.fenvevo.jdbc.ae.valuehandler.StringValueHandler;
import com.fenvevo.jdbc.ae.valuehandler.TimeValueHandler;
import com.fenvevo.jdbc.ae.valuehandler.TimestampValueHandler;
import com.fenvevo.jdbc.ae.valuehandler.ValueHandler;
import com.fenvevo.protocol.packets.BatchProcessPacketV2;
import com.fenvevo.util.BatchDataStream;
import com.fenvevo.util.CommonUtil;
import com.fenvevo.util.EscapeTools;
import com.fenvevo.util.OSQLException;
import com.fenvevo.util.OscarSqlProcessor;
import com.fenvevo.util.converter.BindConverter;

import java.io.Reader;
import java.sql.BatchUpdateException;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class OscarPreparedStatementV2 extends OscarStatementV2 implements PreparedStatement {
    /**
     * Parsed from the COMPATABLE_DBMS connection property, which defaults to "0". A value of 1
     * makes executeLargeBatch report -2 for every row instead of the counts the server returned.
     */
    private final int compatableDbms;
    /**
     * Shared by every instance and null until the first statement on an encryption-enabled
     * connection is constructed. It is volatile so the double-checked locking in the constructor
     * publishes a fully built map.
     */
    private static volatile Map<Integer, ValueHandler<?>> TYPE_NEED_ENCRYPT_MAP = null;
    /**
     * Per-statement descriptor cache, null until getParameterEncryptionMetadata fills it. Keys are
     * the server's PARAMNUM values, and bind looks them up with paramIndex - 1, so JDBC parameter
     * 1 matches a row whose PARAMNUM is 0.
     */
    private Map<Integer, ParameterEncryptionDesc> encryptionParameterMap;
    
    public OscarPreparedStatementV2(BaseConnection baseConnection, String sql) throws SQLException {
        super(baseConnection, sql);
        setStatementType(PREPAREDSTATEMENT);

        // Integer.parseInt throws NumberFormatException when the property is not numeric, which
        // makes construction fail.
        compatableDbms = Integer.parseInt(baseConnection.getConnectionProperties().getProperty("COMPATABLE_DBMS", "0"));

        // The unlocked null check skips the lock once the table exists. The second check inside
        // the lock stops two racing constructors from both building it.
        if(baseConnection.enableCe() && TYPE_NEED_ENCRYPT_MAP == null){
            synchronized (OscarPreparedStatementV2.class) {
                if(TYPE_NEED_ENCRYPT_MAP == null){
                    Map<Integer, ValueHandler<?>> typeNeedEncryptMap = new HashMap<>();
                    typeNeedEncryptMap.put(24, new StringValueHandler());
                    typeNeedEncryptMap.put(33, new BoolValueHandler());
                    typeNeedEncryptMap.put(23, new DoubleValueHandler());
                    typeNeedEncryptMap.put(2003, new BytesValueHandler());
                    typeNeedEncryptMap.put(35, new ByteValueHandler());
                    typeNeedEncryptMap.put(25, new DateValueHandler());
                    typeNeedEncryptMap.put(28, new TimestampValueHandler());
                    typeNeedEncryptMap.put(26, new TimeValueHandler());
                    // The map is filled in a local variable and assigned only once complete, so
                    // bind never sees a partly filled table.
                    TYPE_NEED_ENCRYPT_MAP = typeNeedEncryptMap;
                }
            }
        }
    }

    @Override
    public BaseResultSet createResultSet(Field[] fields, List<byte[][]> tuples, String status, long updateCount, long insertOID) throws SQLException {
        // Builds the result set from the statement's current fetch and encoding settings, then
        // hands it with its fields to wrapUpResultSetIfCe before returning.
        BaseResultSet rSet = OscarResultSet.getInstanceV2(this, connection, netDataByStr, numericKeepPrecision, resultSetType, resultSetConcurrency, resultSetCanUpdateable, fetchdirection, encoding, m_cursorName, fields, tuples, status, updateCount, insertOID,fetchSize,maxrows);
        return wrapUpResultSetIfCe(rSet,fields);
    }
    
    public void prepare() throws SQLException {
        // For DDL the first fragment is used unchanged as the prepare text, and the execute
        // fragments get a fresh array of fragmentsCount entries in which only the first one is
        // set.
        if(ddlSql) {
            m_prepareSqlStatement = m_sqlFragments[0];
            m_executeSqlFragments = new String[fragmentsCount];
            m_executeSqlFragments[0]=m_sqlFragments[0];
        } else {
            // The name is "J" plus the next counter value, for example J7. getMetaData later
            // reuses it in GET ROWDESCRIPTION FOR J7.
            m_statementName = "J" + getNextPreparedCount();

            // The copy is taken before setSqlFragments runs, so m_origSqlFragments still holds the
            // fragments as they were when prepare() began.
            m_origSqlFragments=new String[m_sqlFragments.length];
            System.arraycopy(m_sqlFragments, 0, m_origSqlFragments, 0, m_sqlFragments.length);
            setSqlFragments();
            // sbuf is a shared buffer. Locking it and resetting its length keeps text left from an
            // earlier use out of the result, which reads for example PREPARE J7 AS followed by the
            // first original fragment.
            synchronized (sbuf) {
                sbuf.setLength(0);
                sbuf.append("PREPARE ");
                sbuf.append(m_statementName);
                sbuf.append(" AS ");
                sbuf.append(m_origSqlFragments[0]);
                m_prepareSqlStatement = sbuf.toString();
            }
        }

        // The not-real-prepare flag is set only when the server version supports it, the statement
        // is not really prepared, and the SQL is not DDL. In every other case it is cleared, so a
        // value left from an earlier prepare() cannot linger.
        if (connection.getVersion().isSendQueryNumForNotRealPrepare() &&  isNotRealPrepare() && !ddlSql) {
            setPrepareAndNotRealPrepare(true);
        } else {
            setPrepareAndNotRealPrepare(false);
        }
        // From here on, execution reads the execute fragments rather than the ones the statement
        // was built with.
        m_sqlFragments = m_executeSqlFragments;
    }

    public void exitImplicitCacheToClose() throws SQLException{
        // Sets the cache state to 3 before hardClose, so the state already reflects the exit while
        // the statement is being closed.
        cacheState = 3;
        hardClose();
    }

    public void exitImplicitCacheToActive() throws SQLException{
        // Reactivation sets the cache state to 1 and clears isClosed, so checkClosed in later
        // calls passes again without building a new statement.
        cacheState = 1;
        isClosed = false;
    }

    /**
     * The national-character setters below only delegate to the plain string, stream and clob
     * setters, so national values take exactly the same bind path.
     */
    @Override
    public void setNString(int parameterIndex, String value) throws SQLException {
        setString(parameterIndex,value);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        setCharacterStream(parameterIndex,value,length);
    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        setClob(parameterIndex,value);
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        setClob(parameterIndex,reader,length);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        setCharacterStream(parameterIndex,value);
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        setClob(parameterIndex,reader);
    }

    @Override
    public int[] executeBatch() throws SQLException {
        // Runs the long-count version and narrows its counts to int with CommonUtil.convertToInt.
        return CommonUtil.convertToInt(executeLargeBatch());
    }
    /**
     * Submits a batch of commands to the database for execution and if all commands execute successfully, returns an array of update counts.
     *
     */
    @Override
    public long[] executeLargeBatch() throws SQLException {
        if(logFlag){
            Driver.writeLog(sessionId, pid, OscarStatementV2.class + ", executeBatch()");
        }
        checkClosed();
        checkConnClose();
        // In asynchronous mode the rows were already streamed by addBatch. This only finishes the
        // stream and resets isBegin so the next addBatch reinitialises it, and it returns null
        // rather than an array of counts.
        if(useAsynBatch){
            if (batchDataStream != null){
                batchDataStream.finshed();
            }
            isBegin = false;
            return null;
        }
        // 若batch为null，返回空数组
        if(batch == null)
            return new long[0];
        // The bind-count limit depends on the protocol type. Below type 4 at most 255 parameters
        // are allowed, and from type 4 up at most 32767. For example, 300 parameters on protocol
        // type 3 raise OSCAR-00430.
        if(m_bindTypes != null){
            int bindLength = m_bindTypes.length;
            int protocolType = connection.getProtocolVersion().getProtocolType();
            // (bindLength >=256) && (connection.getProtocolType() < 4)    -> error
            //		else  
            // (bindLength > 32767) && (connection.getProtocolType() >= 4) -> error
            if(bindLength >= 256 && protocolType < 4) {
                throw new OSQLException("OSCAR-00430", "88888", 430);
            }
            if(m_bindTypes.length > 32767 && protocolType >= 4) {
                throw new OSQLException("OSCAR-00434", "88888", 430);
            }
        }

        int size = batch.size();

        // A callable statement with registered out parameters cannot be batched, because batching
        // returns only update counts.
        if(statementType == CALLABLESTATEMENT && !outParameterType.isEmpty())
            throw new BatchUpdateException("oscar.call.outparam", "HY065", 1, new int[0]);

        // 每次调用结果时，都会先清结果集
        if(result != null){
            result.close();
            result = null;
        }

        // The failure path copies the first updateBatchCount entries as succeeded rows, so this
        // counter must start at zero on every run.
        updateBatchCount = 0;
        // 初始化长度的校验结果集
        long[] resultSize = new long[size];

        // i counts the SQL-text entries that completed. If the third of five fails, i is 2 and the
        // exception reports two counts.
        int i = 0;
        try {
            if(size > 0){
                if(addBatchUseSql) {
                    // 执行, 结果集放入resultSize中
                    String[] l_origSqlFragments = this.m_sqlFragments;
                    Object[] l_origBinds = m_binds;
                    // Each entry of an SQL-text batch is an Object[] holding a fragment array and
                    // a bind array. These are swapped into the statement fields so executeUpdate
                    // runs them as if they were the statement's own, and the originals are
                    // restored after the loop.
                    for(Object l_batch : batch) {
                        Object[] l_statement = (Object[]) l_batch;
                        m_sqlFragments = (String[]) l_statement[0];
                        m_binds = (Object[]) l_statement[1];
                        // Only single-fragment text is re-parsed, which resets selectSql and
                        // insertSql for that entry before it runs.
                        if( m_sqlFragments != null &&  m_sqlFragments.length == 1) {
                            OscarSqlProcessor.ParseResult parseResult = OscarSqlProcessor.parsingWithCheck(m_sqlFragments[0]);
                            selectSql = parseResult.isSelectSql();  //同一个statment批量提交前可能是insert，批量提交后又是select的情况
                            insertSql = parseResult.isInsertSql();
                        }
                        resultSize[i] = executeUpdate();
                        i++;
                    }

                    m_sqlFragments = l_origSqlFragments;
                    m_binds = l_origBinds;
                } else {
                    // With no parameters the statement runs once and only resultSize[0] receives a
                    // count, whatever the batch size.
                    if(m_bindTypes.length==0){
                        execute();
                        resultSize[0]= this.getUpdateCount();
                    }else {
                        // 使用BINDTID
                        int marked = 0;
                        // The first matching branch sets the mark code. DDL gives 3 and clears the
                        // DDL flag, a not-really-prepared statement gives 4, generated keys give
                        // 2, TID use gives 1, and everything else stays 0.
                        if (isDDLSql()) {
                            marked = 3;
                            resetDDLSql(false);
                        } else if(isPrepareAndNotRealPrepare()) {
                            marked = 4;
                        } else if(getAutoGeneratedInfo() != -1) {
                            marked = 2;
                            if(m_prepareSqlStatement != null){
                                // If generatedKeySqlTransform rewrites the prepare text, the
                                // rewritten text is sent with mark 0 instead of 2.
                                String sql = generatedKeySqlTransform(m_prepareSqlStatement);
                                if(!sql.equals(m_prepareSqlStatement)){
                                    m_prepareSqlStatement = sql;
                                    marked = 0;
                                }
                            }
                        } else if(useTid()){
                            marked = 1;
                        }

                        // 类型是否被改变过
                        boolean bindTypeChanged = checkBindTypes();

                        // backup m_bindtypes information
                        if(!bindTypeBackuped){
                            if(m_preBindTypes.length != m_bindTypes.length){
                                m_preBindTypes = new int[m_bindTypes.length];
                            }
                            System.arraycopy(m_bindTypes, 0, m_preBindTypes, 0, m_bindTypes.length);
                            bindTypeBackuped = true;
                        }

                        // An existing packet is reinitialised with this batch instead of being
                        // allocated again.
                        if(batchPacketV2 != null) {
                            batchPacketV2.init(this.batch,m_statementName,connection.getEncoding(), connection.getBatchBufferSize(), m_prepareSqlStatement, marked, bindTypeChanged);
                        } else{
                            batchPacketV2 = new BatchProcessPacketV2(this.batch,m_statementName,connection.getEncoding(), connection.getBatchBufferSize(), m_prepareSqlStatement, marked, bindTypeChanged,connection,localCalendar);
                        }
                        // The statement is marked unprepared while the packet is in flight and
                        // marked prepared again only after executeBatch returns without throwing.
                        markPrepared(false);
                        getDBConnection().getQueryExecutor().executeBatch(batchPacketV2,this,resultSize);
                        markPrepared(true);
                        // The prepare text is cleared once sent, so a later batch on this
                        // statement passes null prepare text to the packet.
                        if(m_prepareSqlStatement != null){
                            m_prepareSqlStatement = null;
                        }

                        //兼容模式处理
                        if (compatableDbms==1){
                            // -2 is the JDBC SUCCESS_NO_INFO value, so in compatibility mode every
                            // row reports success without a row count.
                            for (int j=0;j<resultSize.length;j++){
                                //兼容模式无有效更新行数设置为-2
                                resultSize[j]=-2;
                            }
                        }
                    }
                    // A batch that produced a real result set is rejected unless the statement is
                    // callable or asked for generated keys.
                    if(result != null && result.reallyResultSet() && !isCallable && autoGeneratedInfo == -1){
                        throw new OSQLException("OSCAR-00403", "88888", 403);
                    }
                }
            }
        }catch(SQLException e){
            long[] resultSucceeded = null;
            // The succeeded-count array uses i for SQL-text batches and updateBatchCount for
            // packet batches, so BatchUpdateException reports only the rows that finished.
            if(addBatchUseSql) {
                resultSucceeded = new long[i];
                if(i > 0) {
                    System.arraycopy(resultSize, 0, resultSucceeded, 0, i);
                }
            } else {
                resultSucceeded = new long[updateBatchCount];
                System.arraycopy(resultSize, 0, resultSucceeded, 0, updateBatchCount);
            }
            if(logFlag){
                Driver.writeLog(sessionId, pid, e.getMessage());
            }
            checkConnectionClosed(e);
            throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), CommonUtil.convertToInt(resultSucceeded));
        }catch(Exception e){
            if(logFlag){
                Driver.writeLog(sessionId, pid, e.getMessage());
            }
            throw new BatchUpdateException(e.getMessage(), "88888", 0, new int[0], e);
        }finally{
            // The queued rows and temporary state are cleared whether the batch succeeded or
            // failed, so a failed batch is not resent on the next call.
            handleBatch();
            cleanEnvTemp();
        }

        // SQL-text batching mode is reset only on success, because an exception leaves this method
        // before this point.
        addBatchUseSql = false;
        warnings = null;
        return resultSize;
    }

    public void handleBatch() {
        // Empties the list but keeps it, so the next addBatch reuses the same list object.
        if(batch!=null){
            batch.clear();
        }
    }

    /**
     * 异步提交批处理
     * @throws SQLException
     */
    @Override
    public void executeBatchAsyn(List asynBatch) throws SQLException {
        if(logFlag){
            Driver.writeLog(sessionId, pid, OscarStatementV2.class + ", executeBatchAsyn(List asynBatch)");
        }
        checkClosed();

        // A null list returns silently without sending anything, while an empty list goes through
        // the try and only has its cleanup run.
        if(asynBatch == null)
            return;

        int size = asynBatch.size();

        if(statementType == CALLABLESTATEMENT && !outParameterType.isEmpty())
            throw new BatchUpdateException("oscar.call.outparam", "HY065", 1, new int[0]);

        // 初始化长度的校验结果集
        long[] resultSize = new long[size];

        try {
            if(size > 0){
                // 使用BINDTID
                int marked = 0;
                // Mark codes are chosen exactly as in executeLargeBatch, including the
                // generated-key rewrite that falls back to 0.
                if (isDDLSql()) {
                    marked = 3;
                    resetDDLSql(false);
                } else if(isPrepareAndNotRealPrepare()) {
                    marked = 4;
                } else if(getAutoGeneratedInfo() != -1) {
                    marked = 2;
                    if(m_prepareSqlStatement != null){
                        String sql = generatedKeySqlTransform(m_prepareSqlStatement);
                        if(!sql.equals(m_prepareSqlStatement)){
                            m_prepareSqlStatement = sql;
                            marked = 0;
                        }
                    }
                } else if(useTid()){
                    marked = 1;
                }

                // 类型是否被改变过
                boolean bindTypeChanged = checkBindTypes();

                // backup m_bindtypes information
                if(!bindTypeBackuped){
                    if(m_preBindTypes.length != m_bindTypes.length){
                        m_preBindTypes = new int[m_bindTypes.length];
                    }
                    System.arraycopy(m_bindTypes, 0, m_preBindTypes, 0, m_bindTypes.length);
                    bindTypeBackuped = true;
                }

                if(batchPacketV2 != null) {
                    batchPacketV2.init(asynBatch,m_statementName,connection.getEncoding(), connection.getBatchBufferSize(), m_prepareSqlStatement, marked, bindTypeChanged);
                } else{
                    batchPacketV2 = new BatchProcessPacketV2(asynBatch,m_statementName,connection.getEncoding(), connection.getBatchBufferSize(), m_prepareSqlStatement, marked, bindTypeChanged,connection,localCalendar);
                }
                markPrepared(false);
                getDBConnection().getQueryExecutor().executeBatch(batchPacketV2,this,resultSize);
                markPrepared(true);
                if(m_prepareSqlStatement != null){
                    m_prepareSqlStatement = null;
                }
                if(result != null && result.reallyResultSet() && !isCallable && autoGeneratedInfo == -1){
                    throw new OSQLException("OSCAR-00403", "88888", 403);
                }
            }
        }catch(SQLException e){

            // On failure the exception carries one count per queued row, all zero, because the new
            // int array is zero-filled.
            int[] resultSucceeded = new int[size];
            if(logFlag){
                Driver.writeLog(sessionId, pid, e.getMessage());
            }
            checkConnectionClosed(e);
            throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), resultSucceeded);
        }catch(Exception e){
            if(logFlag){
                Driver.writeLog(sessionId, pid, e.getMessage());
            }
            throw new BatchUpdateException(e.getMessage(), "88888", 0, new int[size], e);
        }finally{
            // The caller's list is cleared in every outcome, so the same rows cannot be submitted
            // twice.
            asynBatch.clear();
            cleanEnvTemp();
        }

        // No result set survives an asynchronous batch, so a later getResultSet sees none.
        result = null;
        warnings = null;
    }

    /**
     * 绑定批处理
     * @throws SQLException
     */
    @Override
    public void addBatch() throws SQLException {
        if(logFlag){
            Driver.writeLog(sessionId, pid, OscarPreparedStatementV2.class + ", addBatch()");
        }
        // Row types are aligned with the first queued row before anything is copied, so the copies
        // below hold the aligned types.
        checkClosed();

        // 检查绑定变量的类型是否变化
        updateBatchBindType();

        // Binds and types are copied so that later setXxx calls on the statement do not alter rows
        // already queued.
        Object[] m_binds_backup = new Object[m_binds.length];
        System.arraycopy(m_binds, 0, m_binds_backup, 0, m_binds.length);
        int[] l_newBindTypes = new int[m_bindTypes.length];
        System.arraycopy(m_bindTypes, 0, l_newBindTypes, 0, m_bindTypes.length);

        // 构造批处理数据结构
        if(useAsynBatch){
            // The streamed row takes the converted bind values. m_binds is then restored from the
            // copy made before conversion, so the statement's own binds stay unconverted.
            convertBindDatas(false);
            Object[] l_newBinds = new Object[m_binds.length];
            System.arraycopy(m_binds, 0, l_newBinds, 0, m_binds.length);
            OscarStatement.BatchRowData data = new OscarStatement.BatchRowData(l_newBinds, l_newBindTypes, hasEscapeChar);
            m_binds = m_binds_backup;
            m_binds_backup = null;
            // The first addBatch after a batch execution creates the stream or reinitialises the
            // existing one, and sets isBegin so later rows go into that same stream.
            if(!isBegin){
                isBegin = true;
                if (batchDataStream == null) {
                    batchDataStream = new BatchDataStream(this);
                }else{
                    batchDataStream.reInit();
                }
            }
            batchDataStream.addBatchData(data);
        }else{
            // A list-queued row keeps the unconverted copy. hasEscapeChar is reset afterwards so
            // the flag applies only to the row just added.
            OscarStatement.BatchRowData data = new OscarStatement.BatchRowData(m_binds_backup, l_newBindTypes, hasEscapeChar);
            // 将结果集加入到批处理中, 一行数据的所有结果集组成一个对象
            if(batch == null) {
                batch = new LinkedList<>();
            }
            batch.add(data);
            hasEscapeChar = false;
            // Adding a parameter row switches the statement out of SQL-text batching mode.
            if(addBatchUseSql) {
                addBatchUseSql = false;
            }
        }
    }

    /**
     * 获取结果元数据信息(只针对Select语句)
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        // Metadata comes from the current result set when there is one. Otherwise the server is
        // asked to describe the named prepared statement.
        ResultSet rs = getResultSet();
        if(rs != null){
            return rs.getMetaData();
        }else{
            // 没有语句名或此PreparedStatement是insert语句时，直接返回空值
            if(m_statementName == null || insertSql){
                return null;
            }

            // m_prepareSqlStatement可能为空
            if(m_prepareSqlStatement != null && !isMarkPrepared()) {
                // The PREPARE text is sent first only when it is still pending and not yet marked
                // prepared. If it fails, the name is dropped, so later calls return null instead
                // of retrying.
                try {
                    markPrepared(false);
                    connection.execSQL(m_prepareSqlStatement, this);
                    markPrepared(true);
                } catch (SQLException sqle) {
                    m_statementName =null;
                    throw sqle;
                }
            }

            String sql = "GET ROWDESCRIPTION FOR " + m_statementName;
            // The description query runs through the connection rather than this statement, and it
            // yields metadata only when a real result set comes back.
            BaseResultSet brs = connection.execSQL(sql);
            if(brs != null && brs.reallyResultSet()) {
                return brs.getMetaData();
            }
            return null;
        }
    }

    /**
     * 执行批处理，先更新批处理类型
     * @throws SQLException
     */
    private void updateBatchBindType() throws SQLException {
        // Only runs when rows are queued, comparing each parameter's current type with the type
        // stored in the first queued row. That row's type array must be at least as long as
        // m_bindTypes, or the indexing below throws.
        if(batch != null && batch.size() > 0){
            StringBuilder sb = null;
            OscarStatement.BatchRowData firstRowValue = (OscarStatement.BatchRowData) batch.get(0);
            for(int index = 0; index < m_bindTypes.length; index++) {
                int type = m_bindTypes[index];
                if(logFlag){
                    sb = new StringBuilder(200);
                    sb.append(OscarStatementV2.class + ", bind(int paramIndex, Object s, int type) ,param: " + (index+ 1) + ", type: "+type);
                }

                // 获取此位置，第一行记录的类型
                int firstBindType = firstRowValue.getTypes()[index];
                if(logFlag){
                    sb.append(", pre type: "+firstBindType);
                }
                // 处理blob与clob类型, 这两个类型暂时不兼容
                boolean hasLob = firstBindType == 50 || type == 50 || firstBindType == 51 || type == 51;

                // 类型与第一行不同时, 统一各行的类型
                if(type != firstBindType && !hasLob) {
                    // Worked cases: if the first row holds 23 and the current type is 24, the
                    // first row's value is converted to 24. If the first row holds 24 and the
                    // current type is 23, the current parameter is bound as 24 instead, and the
                    // first row stays unchanged.
                    if((type != 23 && type != 28) || (firstBindType != 24 && firstBindType != 34)) {
                        // 更新第一行的类型并转换其值
                        firstRowValue.getTypes()[index] = type;
                        Object before = firstRowValue.getData()[index];
                        firstRowValue.getData()[index] = BindConverter.convertBindValueByType(before, firstBindType, type);
                    } else {
                        // 沿用第一行的类型
                        type = firstBindType;
                    }
                    // Whichever side changed, m_bindTypes records the agreed type, so the row
                    // added next carries it.
                    m_bindTypes[index] = type;
                }

                // The log line is built only when logging is on, because sb stays null otherwise.
                if(logFlag){
                    if(m_binds[index] == null) {
                        sb.append(",data: null");
                    } else {
                        sb.append(", data: "+m_binds[index].toString());
                    }
                    Driver.writeLog(sessionId, pid, sb.toString());
                }
            }
        }
    }

    /**
     * 设置绑定值，连同类型一起设置
     * @param paramIndex	要绑定的变量编号
     * @param value			数据值
     * @param type			数据类型
     */
    @Override
    protected void bind(int paramIndex, Object value, int type) throws SQLException {
        // Null values skip encryption and are bound with their declared type.
        if(value == null){
            super.bind(paramIndex,null,type);
            return;
        }

        if(connection.enableCe()){
            // Encryption applies only to types that have a handler in the shared table.
            if(TYPE_NEED_ENCRYPT_MAP.get(type) != null){
                //初始化一次
                getParameterEncryptionMetadata();
                // A parameter without a descriptor is bound unencrypted even on an
                // encryption-enabled connection.
                ParameterEncryptionDesc desc = encryptionParameterMap.get(paramIndex - 1);
                if(desc != null){
                    try {
                        // The encrypted result is bound with type code 24, the code the table maps
                        // to the string handler. Any failure from the handler is rethrown as an
                        // SQLException.
                        value = TYPE_NEED_ENCRYPT_MAP.get(type).encrypt(desc,value,type);
                        type = 24;
                    } catch (Exception e) {
                        if (logFlag) {
                            Driver.writeLog(e);
                        }
                        throw new SQLException(e);
                    }
                }
            }
        }

        super.bind(paramIndex,value,type);
    }

    private void getParameterEncryptionMetadata() throws SQLException {
        // The unlocked check returns the cached map. A descriptor query is made only while the map
        // is still null.
        if(encryptionParameterMap != null) {
            return ;
        }
        synchronized (this) {
            // 字符串转译
            String afterSql = EscapeTools.toSingleQuotationMarks(m_prepareSqlStatement);
            String encryptParameterDescSQL = "EXEC INFO_SCHEM.PARSE_ENCRYPTED_PREPARE(" + afterSql + ")";
            Statement statement = null;
            ResultSet cSet = null;
            try {
                // The query runs on a separate statement from the same connection, so it does not
                // disturb this statement's own result.
                statement = getConnection().createStatement();
                statement.execute(encryptParameterDescSQL);
                cSet = statement.getResultSet();
                Map<Integer, ParameterEncryptionDesc> local = new HashMap<>();
                // Each result row becomes a descriptor keyed by its PARAMNUM. A repeated PARAMNUM
                // replaces the earlier descriptor.
                while (cSet.next()) {
                    ParameterEncryptionDesc parameterEncryptionDesc = new ParameterEncryptionDesc();
                    parameterEncryptionDesc.setCekAlgorithm(cSet.getString("CEKENCMOD"));
                    parameterEncryptionDesc.setCekEncryptedValue(cSet.getBytes("CEKENCVALUE"));
                    parameterEncryptionDesc.setCekOid(cSet.getLong("CEKOID"));
                    parameterEncryptionDesc.setCekVersion(cSet.getInt("CEKVERSION"));
                    parameterEncryptionDesc.setCmkKeyStoreName(cSet.getString("CMKKEYSTORENAME"));
                    parameterEncryptionDesc.setCmkPath(cSet.getString("CMKKEYPATH"));
                    parameterEncryptionDesc.setEncryptMode(cSet.getString("ENCMOD"));
                    parameterEncryptionDesc.setEncryptType(cSet.getInt("ENCTYPE"));
                    parameterEncryptionDesc.setParameterIndex(cSet.getInt("PARAMNUM"));
                    local.put(parameterEncryptionDesc.getParameterIndex(), parameterEncryptionDesc);
                }
                // The map is assigned only after every row has been read, so a failure leaves it
                // null and the next encrypted bind queries again.
                encryptionParameterMap = local;
            } finally {
                // The result set is closed before the statement that produced it, whether or not
                // the query succeeded.
                if (cSet != null) {
                    cSet.close();
                }
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }
}
