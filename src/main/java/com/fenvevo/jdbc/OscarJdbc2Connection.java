/*
 * Opens the socket and runs startup, keeping the session id and protocol type it returns. The
 * connection then builds statements and sends plain SQL text through the query executor. Settings
 * come from the merged properties: encoding (default UTF-8), batchBufferSize (default 8192), and
 * the useAsynBatch and log flags. Autocommit, commit and rollback are sent as SQL text. Most of
 * the remaining standard Connection methods throw SQLFeatureNotSupportedException through
 * Driver.notImplemented.
 */
package com.fenvevo.jdbc;

import static com.fenvevo.Driver.notImplemented;

import com.fenvevo.core.BaseConnection;
import com.fenvevo.core.BaseResultSet;
import com.fenvevo.core.ProtocolVersion;
import com.fenvevo.core.QueryExecutor;
import com.fenvevo.util.OSQLException;

import java.io.IOException;
import java.net.Socket;
import java.sql.*;
import java.util.*;
import java.util.concurrent.Executor;

import javax.sql.PooledConnection;

public class OscarJdbc2Connection implements BaseConnection {
	private final QueryExecutor queryExecutor;
	private final String encoding;
	/**
	 * sessionID and protocolVersion are fixed at construction from the startup reply.
	 */
	private final int sessionID, batchBufferSize;
	private final ProtocolVersion protocolVersion;
	/**
	 * Statement event listeners added through OscarPooledConnection are stored here;
	 * getStatementListeners returns this list itself.
	 */
	private final List statementListeners = new ArrayList();
	private boolean closed;
	/**
	 * Package-visible so statements in this package can read the batch mode and logging flags.
	 */
	final boolean useAsynBatch, logFlag;
	/**
	 * Set by the OscarPooledConnection constructor that wraps this connection, and null otherwise.
	 */
	PooledConnection pc;
	/**
	 * Raised by each OscarStatement built from SQL text to name it S1, S2 and so on.
	 */
	int statementCount;

	public OscarJdbc2Connection(String host, int port, String database, Properties info) throws SQLException {
		encoding = info.getProperty("encoding", "UTF-8");
		// A non-numeric batchBufferSize throws NumberFormatException out of the constructor.
		batchBufferSize = Integer.parseInt(info.getProperty("batchBufferSize", "8192"));
		// parseBoolean is true only for "true" in any letter case, so a missing property gives
		// false.
		useAsynBatch = Boolean.parseBoolean(info.getProperty("useAsynBatch"));
		logFlag = Boolean.parseBoolean(info.getProperty("log"));
		try {
			queryExecutor = new QueryExecutor(new Socket(host, port), encoding);
		} catch (IOException e) {
			// A connect failure gets SQLSTATE 08001 (unable to connect), unlike the 08006 that
			// QueryExecutor uses once the socket is open.
			throw new OSQLException(e.toString(), "08001", 0);
		}
		// A missing user or password is sent as an empty string; startup returns {sessionID,
		// protocol type}.
		int[] startup = queryExecutor.startup(database, info.getProperty("user", ""),
				info.getProperty("password", ""));
		sessionID = startup[0];
		protocolVersion = new ProtocolVersion(startup[1]);
	}

	public QueryExecutor getQueryExecutor() {
		return queryExecutor;
	}

	public BaseResultSet execSQL(String sql) throws SQLException {
		// A throwaway statement receives the result; callers that need the statement's state
		// afterwards pass their own statement.
		return execSQL(sql, new OscarStatement(this));
	}

	public BaseResultSet execSQL(String sql, OscarStatement statement) throws SQLException {
		// One fragment and no binds, so the text is sent unchanged.
		return queryExecutor.execute(new String[] { sql }, new Object[0], new int[0], statement);
	}

	public String getEncoding() {
		return encoding;
	}

	public int getBatchBufferSize() {
		return batchBufferSize;
	}

	public int getSessionID() {
		return sessionID;
	}

	/**
	 * Taken from the executor's request counter, so it rises by one with each execute or batch
	 * sent on this connection.
	 */
	public int getPlanID() {
		return queryExecutor.getPlanID();
	}

	public ProtocolVersion getProtocolVersion() {
		return protocolVersion;
	}

	public List getStatementListeners() {
		return statementListeners;
	}

	public PooledConnection getPc() {
		return pc;
	}

	/**
	 * Each statement keeps a reference to this connection and sends its requests through this
	 * connection's executor.
	 */
	public Statement createStatement() {
		return new OscarStatement(this);
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return new OscarPreparedStatementV2(this, sql);
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// The autocommit setting is only sent to the server and not stored here, and getAutoCommit
		// throws.
		execSQL("SET AUTOCOMMIT " + (autoCommit ? "TRUE" : "FALSE"));
	}

	public boolean getAutoCommit() {
		throw notImplemented();
	}

	public void commit() throws SQLException {
		execSQL("COMMIT");
	}

	public void rollback() throws SQLException {
		execSQL("ROLLBACK");
	}

	public void close() throws SQLException {
		// The flag is set before the streams close, so isClosed reports true even when
		// queryExecutor.close throws.
		closed = true;
		queryExecutor.close();
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClientInfo(String name, String value) {
		throw notImplemented();
	}

	public void setClientInfo(Properties properties) {
		throw notImplemented();
	}

	public CallableStatement prepareCall(String sql) {
		throw notImplemented();
	}

	public String nativeSQL(String sql) {
		throw notImplemented();
	}

	public DatabaseMetaData getMetaData() {
		throw notImplemented();
	}

	public void setReadOnly(boolean readOnly) {
		throw notImplemented();
	}

	public boolean isReadOnly() {
		throw notImplemented();
	}

	public void setCatalog(String catalog) {
		throw notImplemented();
	}

	public String getCatalog() {
		throw notImplemented();
	}

	public void setTransactionIsolation(int level) {
		throw notImplemented();
	}

	public int getTransactionIsolation() {
		throw notImplemented();
	}

	public SQLWarning getWarnings() {
		throw notImplemented();
	}

	public void clearWarnings() {
		throw notImplemented();
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) {
		throw notImplemented();
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) {
		throw notImplemented();
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) {
		throw notImplemented();
	}

	public Map<String, Class<?>> getTypeMap() {
		throw notImplemented();
	}

	public void setTypeMap(Map<String, Class<?>> map) {
		throw notImplemented();
	}

	public void setHoldability(int holdability) {
		throw notImplemented();
	}

	public int getHoldability() {
		throw notImplemented();
	}

	public Savepoint setSavepoint() {
		throw notImplemented();
	}

	public Savepoint setSavepoint(String name) {
		throw notImplemented();
	}

	public void rollback(Savepoint savepoint) {
		throw notImplemented();
	}

	public void releaseSavepoint(Savepoint savepoint) {
		throw notImplemented();
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) {
		throw notImplemented();
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) {
		throw notImplemented();
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) {
		throw notImplemented();
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) {
		throw notImplemented();
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) {
		throw notImplemented();
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) {
		throw notImplemented();
	}

	public Clob createClob() {
		throw notImplemented();
	}

	public Blob createBlob() {
		throw notImplemented();
	}

	public NClob createNClob() {
		throw notImplemented();
	}

	public SQLXML createSQLXML() {
		throw notImplemented();
	}

	public boolean isValid(int timeout) {
		throw notImplemented();
	}

	public String getClientInfo(String name) {
		throw notImplemented();
	}

	public Properties getClientInfo() {
		throw notImplemented();
	}

	public Array createArrayOf(String typeName, Object[] elements) {
		throw notImplemented();
	}

	public Struct createStruct(String typeName, Object[] attributes) {
		throw notImplemented();
	}

	public void setSchema(String schema) {
		throw notImplemented();
	}

	public String getSchema() {
		throw notImplemented();
	}

	public void abort(Executor executor) {
		throw notImplemented();
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) {
		throw notImplemented();
	}

	public int getNetworkTimeout() {
		throw notImplemented();
	}

	public <T> T unwrap(Class<T> iface) {
		throw notImplemented();
	}

	public boolean isWrapperFor(Class<?> iface) {
		throw notImplemented();
	}
}
