/*
 * Implements a JDBC PreparedStatement on top of OscarStatementV2. Most of the code is batch
 * execution, which works in one of two modes. In the synchronous mode, addBatch snapshots each row
 * into the batch list, and executeBatch sends them all as one BatchProcessPacketV2 through the
 * connection's query executor. In the asynchronous mode, rows are pushed into a BatchDataStream as
 * they are added. Both execution paths choose a packet mark, back up bind types, reuse a single
 * packet object, and in finally drop the prepared SQL text, clear the queued rows and clean
 * temporaries. The rest notifies statement listeners on close, forwards the national-character
 * setters, and rejects the SQL-taking execute methods.
 */
package com.fenvevo.jdbc;

import com.fenvevo.Driver;
import com.fenvevo.core.BaseConnection;
import com.fenvevo.core.BaseResultSet;
import com.fenvevo.core.Field;
import com.fenvevo.protocol.packets.BatchProcessPacketV2;
import com.fenvevo.util.BatchDataStream;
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

public class OscarPreparedStatementV2 extends OscarStatementV2 implements PreparedStatement
{
    /**
     * Unlike the public constructor, this one leaves the statement type unchanged.
     */
    private OscarPreparedStatementV2 ( BaseConnection connection ) {
        super( connection );
    }

    public OscarPreparedStatementV2 ( OscarJdbc2Connection connection , String sql )
            throws SQLException {
        super( connection , sql );
        // Type 1 is set for every statement built here; executeBatch only rejects out parameters
        // when the type is 2.
        setStatementType( 1 );
    }

    private OscarPreparedStatementV2 ( OscarJdbc2Connection connection , PreparedInfo pInfo )
            throws SQLException {
        super( connection , pInfo );
        setStatementType( 1 );
    }

    @Override
    public BaseResultSet createResultSet ( Field[] fields , List tuples , String status , int updateCount , long insertOID )
            throws SQLException {
        // Builds the result set from this statement's current cursor, fetch, encoding and
        // precision settings, so changes made to those settings before execution are carried into
        // each new result set.
        return OscarResultSet.getInstanceV2( this , connection , netDataByStr , numericKeepPrecision , resultSetType ,
                resultSetConcurrency , resultSetCanUpdateable , fetchdirection , encoding , m_cursorName , fields ,
                tuples , status , updateCount , insertOID , fetchSize , maxrows );
    }

    /**
     * 退出隐式缓存, 将缓存状态变更为close并关闭语句.
     * 
     * @throws SQLException
     */
    public void exitImplicitCacheToClose () throws SQLException {
        cacheState = 3; // 将缓存状态更新为close。
        hardClose();
    }

    /**
     * 退出隐式缓存, 将缓存状态变更为活动状态.
     * 
     * @throws SQLException
     */
    public void exitImplicitCacheToActive () throws SQLException {
        cacheState = 1; // 更新缓存状态，设为活动状态。
        // Reopens the statement by clearing the closed flag only; nothing else is reset here, so
        // binds and prepared state carry over as they stand.
        isClosed = false; // 重新修改closed标识。
    }

    /*
     * @see com.fenvevo.jdbc.OscarStatement#close()
     */
    @Override
    public void close () throws SQLException {
        // Listeners are notified only when a connection is attached; super.close runs in either
        // case.
        if ( connection != null ) {
            final List statementListeners = connection.getStatementListeners();
            StatementEvent evt = null;
            // Iterates over an array snapshot, so changes to the connection's listener list made
            // during callbacks do not affect this loop.
            final StatementEventListener[] local = (StatementEventListener[]) statementListeners
                    .toArray( new StatementEventListener[statementListeners.size()] );
            for ( int i = 0 ; i < local.length ; i++ ) {
                final StatementEventListener listener = local[i];
                // One event is created lazily and shared by all listeners; none is created when
                // the list is empty.
                if ( evt == null ) {
                    evt = new StatementEvent( connection.getPc() , this );
                }
                listener.statementClosed( evt );
            }
        }
        super.close();
    }

    public void setNString ( int parameterIndex , String value )
            throws SQLException {
        // The N-variants forward to the plain character setters with the same arguments and add no
        // separate national-character handling.
        setString( parameterIndex , value );
    }

    public void setNCharacterStream ( int parameterIndex , Reader value , long length )
            throws SQLException {
        setCharacterStream( parameterIndex , value , length );
    }

    public void setNClob ( int parameterIndex , NClob value )
            throws SQLException {
        setClob( parameterIndex , value );
    }

    public void setNClob ( int parameterIndex , Reader reader , long length )
            throws SQLException {
        setClob( parameterIndex , reader , length );
    }

    public void setNCharacterStream ( int parameterIndex , Reader value )
            throws SQLException {
        setCharacterStream( parameterIndex , value );
    }

    public void setNClob ( int parameterIndex , Reader reader )
            throws SQLException {
        setClob( parameterIndex , reader );
    }

    /**
     * Returns one update count per queued row. Async mode, SQL-text batches and parameter batches
     * each take a different path below, and failures surface as BatchUpdateException carrying the
     * counts that succeeded.
     */
    public int[] executeBatch () throws SQLException {
        if ( logFlag ) {
            Driver.writeLog( connection.getSessionID() , connection.getPlanID() , OscarStatementV2.class
                    + ", executeBatch()" );
        }
        checkClosed();
        checkConnClose();
        // In async mode the rows already went to batchDataStream in addBatch. This only signals
        // the stream and resets isBegin so the next addBatch starts a new stream, and the counts
        // come back as an empty array.
        if ( useAsynBatch ) {
            if ( batchDataStream != null ) {
                batchDataStream.finshed();
            }
            isBegin = false;
            return new int[0];
        }
        if ( batch == null ) {
            return new int[0];
        }
        if ( m_bindTypes != null ) {
            final int bindLength = m_bindTypes.length;
            final int protocolType = connection.getProtocolVersion().getProtocolType();
            // Limits the bind count: fewer than 256 parameters when the protocol type is below 4,
            // and at most Short.MAX_VALUE (32767) at 4 or above.
            if ( bindLength >= 256 && protocolType < 4 ) {
                throw new OSQLException( "OSCAR-00430" , "88888" , 430 );
            }
            if ( m_bindTypes.length > Short.MAX_VALUE && protocolType >= 4 ) {
                throw new OSQLException( "OSCAR-00434" , "88888" , 434 );
            }
        }

        int size = batch.size();

        // Checked before anything runs, so a statement of type 2 with registered out parameters
        // sends nothing.
        if ( statementType == 2 && !outParameterType.isEmpty() ) {
            throw new BatchUpdateException( "oscar.call.outparam" , "HY065" , 1 , new int[0] );
        }
        // Closing the previous result makes the result-set check after execution see only what
        // this batch produced.
        if ( this.result != null ) {
            result.close();
            result = null;
        }
        // The catch block uses this as the number of leading resultSize entries to report as
        // succeeded, so it must start at zero.
        this.updateBatchCount = 0;
        int[] resultSize = new int[size];
        int i = 0;

        try {
            if ( size > 0 ) {
                // In the SQL-text path each queued entry is an Object[] pair of fragments and
                // binds. The two fields are swapped in, each entry runs through executeUpdate, and
                // the originals are restored afterwards.
                if ( addBatchUseSql ) {
                    String[] l_origSqlFragments = this.m_sqlFragments;
                    Object[] l_origBinds = this.m_binds;
                    Iterator iterator = batch.iterator();
                    while ( iterator.hasNext() ) {
                        Object[] l_statement = (Object[]) iterator.next();
                        this.m_sqlFragments = (String[]) l_statement[0];
                        this.m_binds = (Object[]) l_statement[1];
                        // A statement with a single fragment is reparsed so the select and insert
                        // flags match that entry.
                        if ( this.m_sqlFragments != null && this.m_sqlFragments.length == 1 ) {
                            OscarSqlProcessor.ParseResult parseResult = OscarSqlProcessor
                                    .parsing( this.m_sqlFragments[0] );
                            selectSql = parseResult.isSelectSql();
                            insertSql = parseResult.isInsertSql();
                        }
                        // i counts completed entries. If the third of five fails, i is 2 and two
                        // counts are reported.
                        resultSize[i] = executeUpdate();
                        i++;
                    }
                    this.m_sqlFragments = l_origSqlFragments;
                    this.m_binds = l_origBinds;
                }
                else {
                    // With no parameters the statement runs once, and only resultSize[0] is
                    // filled. A batch of three rows gives [count, 0, 0].
                    if ( m_bindTypes.length == 0 ) {
                        execute();
                        resultSize[0] = getUpdateCount();
                    }
                    else {
                        // The mark is chosen in priority order: DDL, then prepare without tid,
                        // then generated keys, then tid. The first match wins, and 0 is the
                        // default.
                        int marked = 0;

                        if ( isDDLSql() ) {
                            marked = 3;// DDL
                            resetDDLSql( false );
                        }
                        else if ( isPrepareAndNotRealPrepare() ) {
                            marked = 4;// prepare（没有tid）
                        }
                        else if ( getAutoGeneratedInfo() != -1 ) {
                            marked = 2;// dml，获取grk
                            if ( m_prepareSqlStatement != null ) {
                                String sql = generatedKeySqlTransform( m_prepareSqlStatement );

                                // When the generated-key transform rewrote the SQL, the rewritten
                                // text is sent and the mark falls back to 0.
                                if ( !sql.equals( m_prepareSqlStatement ) ) {
                                    m_prepareSqlStatement = sql;
                                    marked = 0;// 语句已被改写
                                }
                            }
                        }
                        else if ( useTid() ) {
                            marked = 1;// prepare（有tid）
                        }

                        boolean bindTypeChanged = checkBindTypes();
                        // backup bind types
                        if ( !bindTypeBackuped ) {
                            if ( m_preBindTypes.length != m_bindTypes.length ) {
                                m_preBindTypes = new int[m_bindTypes.length];
                            }
                            System.arraycopy( m_bindTypes , 0 , m_preBindTypes , 0 , m_bindTypes.length );
                            bindTypeBackuped = true;
                        }

                        // One packet object is reused across calls through init; the connection is
                        // passed only when it is first created.
                        if ( batchPacket != null )
                            batchPacket.init( batch , m_statementName ,
                                    connection.getEncoding(), connection.getBatchBufferSize(), m_prepareSqlStatement ,
                                    marked , bindTypeChanged );
                        else
                            batchPacket = new BatchProcessPacketV2( batch , m_statementName ,
                                    connection.getEncoding(), connection.getBatchBufferSize(), m_prepareSqlStatement ,
                                    marked , bindTypeChanged , connection );

                        // Set before sending, so getMetaData will not prepare the statement again.
                        this.isPrepared = true;

                        // The executor fills resultSize in place.
                        getDBConnection().getQueryExecutor().executeBatch( batchPacket , this , resultSize );
                    }

                    // 批处理不应返回结果集
                    if ( result != null && result.reallyResultSet() && !isCallable && autoGeneratedInfo == -1 ) {
                        throw new OSQLException( "OSCAR-00403" , "88888" , 403 );
                    }
                }
            }
        }
        catch ( SQLException e ) {
            int[] resultSucceeded;

            // Partial counts: the SQL-text path reports the first i entries, and the parameter
            // path reports the first updateBatchCount entries.
            if ( this.addBatchUseSql ) {
                resultSucceeded = new int[i];
                System.arraycopy( resultSize , 0 , resultSucceeded , 0 , i );
            }
            else {
                resultSucceeded = new int[this.updateBatchCount];
                System.arraycopy( resultSize , 0 , resultSucceeded , 0 , this.updateBatchCount );
            }
            if ( logFlag ) {
                Driver.writeLog( connection.getSessionID() , connection.getPlanID() , e.getMessage() );
            }

            // The connection state is checked before the exception is wrapped.
            checkConnectionClosed( e );

            throw new BatchUpdateException( e.getMessage() , e.getSQLState() , e.getErrorCode() , resultSucceeded );
        }
        catch ( Exception e ) {
            if ( logFlag ) {
                Driver.writeLog( connection.getSessionID() , connection.getPlanID() , e.getMessage() );
            }
            // Exceptions other than SQLException are wrapped without any update counts.
            throw new BatchUpdateException( e );
        }
        finally {
            // Runs on success and failure alike. The prepared text is dropped and the queued rows
            // are cleared, so a failed batch is not resent by a later call.
            if ( m_prepareSqlStatement != null ) {
                m_prepareSqlStatement = null;
            }
            if ( batch != null )
                batch.clear();

            cleanEnvTemp();
        }
        // Reached only on success, which switches off the SQL-text mode for the next batch.
        this.addBatchUseSql = false;
        this.warnings = null;
        return resultSize;
    }

    /**
     * Runs the parameter-batch path on a list supplied by the caller. Unlike executeBatch it skips
     * the connection-closed and bind-count checks and returns no counts, and the caller's list is
     * cleared in finally.
     */
    public void executeBatchAsyn ( List asynBatch )
            throws SQLException {
        if ( logFlag ) {
            Driver.writeLog( connection.getSessionID() , connection.getPlanID() , OscarStatementV2.class
                    + ", executeBatchAsyn(List asynBatch)" );
        }
        checkClosed();

        if ( asynBatch == null ) {
            return;
        }

        int size = asynBatch.size();

        if ( statementType == 2 && !outParameterType.isEmpty() ) {
            throw new BatchUpdateException( "oscar.call.outparam" , "HY065" , 1 , new int[0] );
        }
        int[] resultSize = new int[size];

        try {
            if ( size > 0 ) {
                int marked = 0;

                if ( isDDLSql() ) {
                    marked = 3;// DDL
                    resetDDLSql( false );
                }
                else if ( isPrepareAndNotRealPrepare() ) {
                    marked = 4;// prepare（没有tid）
                }
                else if ( getAutoGeneratedInfo() != -1 ) {
                    marked = 2;// dml，获取grk
                    if ( m_prepareSqlStatement != null ) {
                        String sql = generatedKeySqlTransform( m_prepareSqlStatement );

                        if ( !sql.equals( m_prepareSqlStatement ) ) {
                            m_prepareSqlStatement = sql;
                            marked = 0;// 语句已被改写
                        }
                    }
                }
                else if ( useTid() ) {
                    marked = 1;// prepare（有tid）
                }

                boolean bindTypeChanged = checkBindTypes();
                // backup bind types
                if ( !bindTypeBackuped ) {
                    if ( m_preBindTypes.length != m_bindTypes.length ) {
                        m_preBindTypes = new int[m_bindTypes.length];
                    }
                    System.arraycopy( m_bindTypes , 0 , m_preBindTypes , 0 , m_bindTypes.length );
                    bindTypeBackuped = true;
                }

                if ( batchPacket != null )
                    batchPacket.init( asynBatch , m_statementName ,
                            connection.getEncoding(), connection.getBatchBufferSize(), m_prepareSqlStatement ,
                            marked , bindTypeChanged );
                else
                    batchPacket = new BatchProcessPacketV2( asynBatch , m_statementName ,
                            connection.getEncoding(), connection.getBatchBufferSize(), m_prepareSqlStatement ,
                            marked , bindTypeChanged , connection );

                getDBConnection().getQueryExecutor().executeBatch( batchPacket , this , resultSize );

                // 批处理不应返回结果集
                if ( result != null && result.reallyResultSet() && !isCallable && autoGeneratedInfo == -1 ) {
                    throw new OSQLException( "OSCAR-00403" , "88888" , 403 );
                }
            }
        }
        catch ( SQLException e ) {
            // On failure the reported array holds one zero per row rather than a prefix of
            // successful counts.
            int[] resultSucceeded = new int[size];
            if ( logFlag ) {
                Driver.writeLog( connection.getSessionID() , connection.getPlanID() , e.getMessage() );
            }

            checkConnectionClosed( e );

            throw new BatchUpdateException( e.getMessage() , e.getSQLState() , e.getErrorCode() , resultSucceeded );
        }
        catch ( Exception e ) {
            if ( logFlag ) {
                Driver.writeLog( connection.getSessionID() , connection.getPlanID() , e.getMessage() );
            }
            throw new BatchUpdateException( e );
        }
        finally {
            if ( m_prepareSqlStatement != null ) {
                m_prepareSqlStatement = null;
            }
            if ( asynBatch != null )
                asynBatch.clear();

            cleanEnvTemp();
        }
        // The result is dropped after success, so nothing from the batch is left readable.
        this.result = null;
        this.warnings = null;
    }

    public void addBatch () throws SQLException {
        checkClosed();
        // Current bind types are reconciled with the first queued row before this row is
        // snapshotted.
        updateBatchBindType();
        // The arrays are copied so that later setter calls do not alter the queued row; the bound
        // objects themselves are shared.
        Object[] m_binds_backup = new Object[m_binds.length];
        System.arraycopy( m_binds , 0 , m_binds_backup , 0 , m_binds.length );
        int[] l_newBindTypes = new int[m_bindTypes.length];
        System.arraycopy( m_bindTypes , 0 , l_newBindTypes , 0 , m_bindTypes.length );
        if ( useAsynBatch ) {
            // In async mode the binds are converted in place and then copied, and the originals
            // are restored from the backup, so the statement's own binds stay unconverted.
            convertBindDatas( false );
            Object[] l_newBinds = new Object[m_binds.length];
            System.arraycopy( m_binds , 0 , l_newBinds , 0 , m_binds.length );
            OscarStatement.BatchRowData data = new OscarStatement.BatchRowData( l_newBinds , l_newBindTypes , hasEscapeChar );
            m_binds = m_binds_backup;
            m_binds_backup = null;
            // The first row of a new batch either creates the stream or reinitialises the existing
            // one.
            if ( !isBegin ) {
                isBegin = true;
                if ( batchDataStream == null ) {
                    batchDataStream = new BatchDataStream( this );
                }
                else {
                    batchDataStream.reInit();
                }
            }
            batchDataStream.addBatchData( data );
        }
        else {
            // The synchronous path queues the unconverted copy, and hasEscapeChar is reset after
            // each row.
            OscarStatement.BatchRowData data = new OscarStatement.BatchRowData( m_binds_backup , l_newBindTypes , hasEscapeChar );
            if ( batch == null ) {
                batch = new LinkedList();
            }
            batch.add( data );
            hasEscapeChar = false;
            // Adding a parameter row switches the batch out of the SQL-text mode.
            if ( addBatchUseSql ) {
                addBatchUseSql = false;
            }
        }
    }

    /**
     * Uses the current result set's metadata if there is one. Otherwise it prepares the statement
     * if needed and asks the server for the row description of the named statement.
     */
    public ResultSetMetaData getMetaData () throws SQLException {
        ResultSet rs = getResultSet();
        if ( rs != null ) {
            return rs.getMetaData();
        }

        if ( m_prepareSqlStatement != null && !this.isPrepared ) {
            try {
                connection.execSQL( m_prepareSqlStatement , this );
                this.isPrepared = true;
            }
            catch ( SQLException sqle ) {
                // On a failed prepare the statement name is cleared before rethrowing.
                m_statementName = null;
                throw sqle;
            }
        }
        String sql = "GET ROWDESCRIPTION FOR " + m_statementName;
        BaseResultSet brs = connection.execSQL( sql );
        // Returns null when the server returns nothing or a non-query result.
        if ( brs == null ) {
            return null;
        }
        else if ( brs != null && !brs.reallyResultSet() ) {
            return null;
        }
        return brs.getMetaData();
    }

    /**
     * Compares each current bind type with the first queued row and makes them agree, so rows in
     * one batch share a type per parameter.
     */
    private void updateBatchBindType () throws SQLException {
        if ( batch != null && batch.size() > 0 ) {
            StringBuilder sb = null;
            OscarStatement.BatchRowData firstRowValue = (OscarStatement.BatchRowData) batch.get( 0 );
            int type, firstBindType;
            Object before;
            for ( int index = 0 ; index < m_bindTypes.length ; index++ ) {
                type = m_bindTypes[index];
                if ( logFlag ) {
                    // The log message is built only when logging is on, one per parameter.
                    sb = new StringBuilder( 200 );
                    sb.append( OscarStatementV2.class + ", bind(int paramIndex, Object s, int type) ," + "param: "
                            + ( index + 1 ) + ", type: " + type );
                }

                firstBindType = firstRowValue.getTypes()[index];
                if ( logFlag ) {
                    sb.append( ", pre type: " + firstBindType );
                }
                if ( type != firstBindType ) {
                    // When the current type is 23 and the first row holds 24 or 34, the first
                    // row's type wins. For example, current 23 and first 24 gives
                    // m_bindTypes[index] = 24, and the first row is unchanged.
                    if ( type == 23 && ( firstBindType == 24 || firstBindType == 34 ) ) {
                        type = firstBindType;
                    }
                    else {
                        // Otherwise the first row's stored type and value are converted to the
                        // current type. Only the first row is touched; later queued rows keep
                        // their own types.
                        firstRowValue.getTypes()[index] = type;
                        before = firstRowValue.getData()[index];
                        firstRowValue.getData()[index] = BindConverter.convertBindValueByType( before , firstBindType ,
                                type );
                    }
                    m_bindTypes[index] = type;
                }
                if ( logFlag ) {
                    if ( m_binds[index] == null ) {
                        sb.append( ",data: null" );
                    }
                    else {
                        sb.append( ", data: " + m_binds[index].toString() );
                    }
                    Driver.writeLog( connection.getSessionID() , connection.getPlanID() , sb.toString() );
                }
            }
        }
    }

    /**
     * 预编译语句不支持直接传入SQL的执行方式
     */
    public ResultSet executeQuery ( String sql )
            throws SQLException {
        // The closed check comes first, so a closed statement reports that error instead of 435.
        checkClosed();
		throw new OSQLException("OSCAR_00435", "88888", 435);
    }

    public int executeUpdate ( String sql )
            throws SQLException {
        // As with executeQuery(String), a closed statement fails the closed check before the SQL
        // text is rejected.
        checkClosed();

		throw new OSQLException("OSCAR_00435", "88888", 435);
    }

    public boolean execute ( String sql )
            throws SQLException {
        // Direct SQL is always refused here; only the statement's own prepared text can be run.
        checkClosed();

		throw new OSQLException("OSCAR_00435", "88888", 435);
    }

    public void addBatch ( String sql )
            throws SQLException {
        // Always rejected for prepared statements, which also keeps addBatchUseSql from being set
        // through this method.
        checkClosed();

        throw new OSQLException("OSCAR_00435", "88888", 435);
    }
}
