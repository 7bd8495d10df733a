/*
 * Serves as both the plain and the prepared statement. execute sends the current SQL fragments and
 * bind arrays through the connection's query executor and keeps the result set it returns;
 * getResultSet and getUpdateCount read their answers from that result. Building with SQL text
 * splits it at placeholders outside single quotes and sizes the bind arrays to match; setters then
 * store a value and a wire type code at a 1-based index. Wire types are 23 (int), 24 (long), 34
 * (decimal) and 25 (text); booleans, dates, times, objects and character data go as text. Adding
 * and executing batches, plus many optional methods, throw SQLFeatureNotSupportedException.
 */
package com.fenvevo.jdbc;

import static com.fenvevo.Driver.notImplemented;

import com.fenvevo.core.BaseConnection;
import com.fenvevo.core.BaseResultSet;
import com.fenvevo.core.Field;
import com.fenvevo.util.OSQLException;

import java.io.*;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.sql.Date;
import java.util.*;

public class OscarStatement implements Statement {
	OscarJdbc2Connection connection;
	/**
	 * The last reply from execute, or from QueryExecutor.executeBatch, which assigns it directly.
	 */
	public BaseResultSet result;
	/**
	 * Number of per-row counts received in the latest batch reply, written by
	 * QueryExecutor.receive.
	 */
	public int updateBatchCount;
	/**
	 * SQL split at placeholders; n fragments mean n-1 parameters.
	 */
	String[] m_sqlFragments;
	/**
	 * Empty by default, so a statement built without SQL text sends zero binds.
	 */
	Object[] m_binds = new Object[0];
	int[] m_bindTypes = new int[0];
	String m_statementName, m_prepareSqlStatement;
	List batch;
	List outParameterType = new ArrayList();
	SQLWarning warnings;
	boolean isClosed, isCallable, hasEscapeChar, addBatchUseSql;
	int statementType, cacheState, fetchSize, maxrows;

	public OscarStatement(OscarJdbc2Connection connection) {
		this.connection = connection;
	}

	public OscarStatement(OscarJdbc2Connection connection, String sql) {
		this(connection);
		// A '?' splits only when an even number of quotes follows it to the end, which keeps '?'
		// inside a literal; limit -1 keeps a trailing empty fragment so a final '?' still counts.
		// "select ? from t where x='?'" gives 2 fragments and 1 parameter.
		m_sqlFragments = sql.split("\\?(?=([^']*'[^']*')*[^']*$)", -1);
		m_binds = new Object[m_sqlFragments.length - 1];
		m_bindTypes = new int[m_binds.length];
		// Pre-increment makes the first name S1; the counter is on the connection, so names differ
		// across that connection's statements.
		m_statementName = "S" + ++connection.statementCount;
		m_prepareSqlStatement = "PREPARE " + m_statementName + " AS " + sql;
	}

	OscarStatement(OscarJdbc2Connection connection, PreparedInfo pInfo) {
		this(connection, pInfo.sql);
	}

	public BaseResultSet createResultSet(Field[] fields, List tuples, String status, int updateCount,
			long insertOID) throws SQLException {
		return OscarResultSet.getInstance(this, fields, tuples, status, updateCount, insertOID, fetchSize,
				maxrows);
	}

	void setStatementType(int statementType) {
		this.statementType = statementType;
	}

	void checkClosed() throws SQLException {
		if (isClosed) {
			throw new OSQLException("statement is closed", "HY010", 0);
		}
	}

	void bind(int paramIndex, Object s, int type) {
		// paramIndex is 1-based; 0 or a value above the parameter count throws
		// ArrayIndexOutOfBoundsException.
		m_binds[paramIndex - 1] = s;
		m_bindTypes[paramIndex - 1] = type;
	}

	private void bindText(int paramIndex, Object s) {
		// A null stays null and is sent as the null marker, still tagged type 25.
		bind(paramIndex, s == null ? null : s.toString(), 25);
	}

	public BaseConnection getDBConnection() {
		return connection;
	}

	public Connection getConnection() {
		return connection;
	}

	public boolean execute() throws SQLException {
		checkClosed();
		// The bind arrays are sent as they stand, so values set for an earlier run are sent again
		// unless replaced or cleared.
		result = connection.getQueryExecutor().execute(m_sqlFragments, m_binds, m_bindTypes, this);
		// false means the reply had no column description, which matches JDBC's false for
		// update-count results.
		return result.reallyResultSet();
	}

	public ResultSet executeQuery() throws SQLException {
		execute();
		return result;
	}

	public int executeUpdate() throws SQLException {
		execute();
		return getUpdateCount();
	}

	public boolean execute(String sql) throws SQLException {
		// The new text replaces the fragments and stays on the statement; the bind arrays are left
		// as they are and are still sent with it.
		m_sqlFragments = new String[] { sql };
		return execute();
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		execute(sql);
		return result;
	}

	public int executeUpdate(String sql) throws SQLException {
		execute(sql);
		return getUpdateCount();
	}

	public ResultSet getResultSet() {
		// null when nothing has run yet or when the last reply described no columns.
		return result != null && result.reallyResultSet() ? result : null;
	}

	public int getUpdateCount() {
		// Returns -1 when there is no result or the result has rows, as JDBC expects; otherwise
		// the count from the last 'C' message.
		return result == null || result.reallyResultSet() ? -1 : result.getUpdateCount();
	}

	public void addBatch() throws SQLException {
		throw notImplemented();
	}

	public void addBatch(String sql) throws SQLException {
		throw notImplemented();
	}

	public int[] executeBatch() throws SQLException {
		throw notImplemented();
	}

	public void clearBatch() {
		batch = null;
	}

	public void clearParameters() {
		// Only the values are reset; type codes from earlier setters remain.
		Arrays.fill(m_binds, null);
	}

	void hardClose() throws SQLException {
		if (result != null) {
			// The previous result is closed before the reference is dropped and the statement is
			// marked closed.
			result.close();
		}
		result = null;
		clearBatch();
		isClosed = true;
	}

	public void close() throws SQLException {
		hardClose();
	}

	public boolean isClosed() {
		return isClosed;
	}

	public SQLWarning getWarnings() {
		return warnings;
	}

	public void clearWarnings() {
		warnings = null;
	}

	public int getMaxRows() {
		return maxrows;
	}

	public void setMaxRows(int max) {
		maxrows = max;
	}

	public int getFetchSize() {
		return fetchSize;
	}

	public void setFetchSize(int rows) {
		fetchSize = rows;
	}

	public int getFetchDirection() {
		throw notImplemented();
	}

	public void setFetchDirection(int direction) {
		throw notImplemented();
	}

	public int getResultSetType() {
		throw notImplemented();
	}

	public int getResultSetConcurrency() {
		throw notImplemented();
	}

	public void setNull(int parameterIndex, int sqlType) {
		bindText(parameterIndex, null);
	}

	public void setNull(int parameterIndex, int sqlType, String typeName) {
		bindText(parameterIndex, null);
	}

	public void setBoolean(int parameterIndex, boolean x) {
		bindText(parameterIndex, x);
	}

	public void setByte(int parameterIndex, byte x) {
		// byte and short widen to int and are sent as type 23.
		bind(parameterIndex, (int) x, 23);
	}

	public void setShort(int parameterIndex, short x) {
		bind(parameterIndex, (int) x, 23);
	}

	public void setInt(int parameterIndex, int x) {
		bind(parameterIndex, x, 23);
	}

	public void setLong(int parameterIndex, long x) {
		bind(parameterIndex, x, 24);
	}

	public void setFloat(int parameterIndex, float x) {
		// Going through Float.toString keeps the printed decimal, so 0.1f binds 0.1 rather than
		// 0.100000001490116119384765625.
		bind(parameterIndex, new BigDecimal(Float.toString(x)), 34);
	}

	public void setDouble(int parameterIndex, double x) {
		// BigDecimal.valueOf uses Double.toString, so the shortest decimal form is bound.
		bind(parameterIndex, BigDecimal.valueOf(x), 34);
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) {
		bind(parameterIndex, x, 34);
	}

	public void setString(int parameterIndex, String x) {
		bindText(parameterIndex, x);
	}

	public void setDate(int parameterIndex, Date x) {
		bindText(parameterIndex, x);
	}

	public void setDate(int parameterIndex, Date x, Calendar cal) {
		// The Calendar is not used; the value's toString text is sent.
		bindText(parameterIndex, x);
	}

	public void setTime(int parameterIndex, Time x) {
		bindText(parameterIndex, x);
	}

	public void setTime(int parameterIndex, Time x, Calendar cal) {
		bindText(parameterIndex, x);
	}

	public void setTimestamp(int parameterIndex, Timestamp x) {
		bindText(parameterIndex, x);
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) {
		bindText(parameterIndex, x);
	}

	public void setObject(int parameterIndex, Object x) {
		bindText(parameterIndex, x);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType) {
		setObject(parameterIndex, x);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) {
		setObject(parameterIndex, x);
	}

	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		// A null reader binds null; otherwise characters are read one at a time until -1, and an
		// IOException maps to SQLSTATE 22000.
		StringBuilder text = reader == null ? null : new StringBuilder();
		try {
			for (int c; reader != null && (c = reader.read()) >= 0;) {
				text.append((char) c);
			}
		} catch (IOException e) {
			throw new OSQLException(e.toString(), "22000", 0);
		}
		bindText(parameterIndex, text);
	}

	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		// The length is not used; the whole reader is consumed.
		setCharacterStream(parameterIndex, reader);
	}

	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		setCharacterStream(parameterIndex, reader);
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException {
		// Reads the whole clob from position 1 and binds it as text.
		bindText(parameterIndex, x == null ? null : x.getSubString(1, (int) x.length()));
	}

	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		setCharacterStream(parameterIndex, reader);
	}

	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		setCharacterStream(parameterIndex, reader);
	}

	/**
	 * One batch row: the values and their wire type codes. BatchProcessPacketV2 takes the types
	 * from the first row only and writes every row with them.
	 */
	public static class BatchRowData {
		private final Object[] data;
		private final int[] types;

		public BatchRowData(Object[] data, int[] types, boolean hasEscapeChar) {
			this.data = data;
			this.types = types;
		}

		public Object[] getData() {
			return data;
		}

		public int[] getTypes() {
			return types;
		}
	}

	public int getMaxFieldSize() {
		throw notImplemented();
	}

	public void setMaxFieldSize(int max) {
		throw notImplemented();
	}

	public void setEscapeProcessing(boolean enable) {
		throw notImplemented();
	}

	public int getQueryTimeout() {
		throw notImplemented();
	}

	public void setQueryTimeout(int seconds) {
		throw notImplemented();
	}

	public void cancel() {
		throw notImplemented();
	}

	public void setCursorName(String name) {
		throw notImplemented();
	}

	public boolean getMoreResults() {
		throw notImplemented();
	}

	public boolean getMoreResults(int current) {
		throw notImplemented();
	}

	public ResultSet getGeneratedKeys() {
		throw notImplemented();
	}

	public int executeUpdate(String sql, int autoGeneratedKeys) {
		throw notImplemented();
	}

	public int executeUpdate(String sql, int[] columnIndexes) {
		throw notImplemented();
	}

	public int executeUpdate(String sql, String[] columnNames) {
		throw notImplemented();
	}

	public boolean execute(String sql, int autoGeneratedKeys) {
		throw notImplemented();
	}

	public boolean execute(String sql, int[] columnIndexes) {
		throw notImplemented();
	}

	public boolean execute(String sql, String[] columnNames) {
		throw notImplemented();
	}

	public int getResultSetHoldability() {
		throw notImplemented();
	}

	public void setPoolable(boolean poolable) {
		throw notImplemented();
	}

	public boolean isPoolable() {
		throw notImplemented();
	}

	public void closeOnCompletion() {
		throw notImplemented();
	}

	public boolean isCloseOnCompletion() {
		throw notImplemented();
	}

	public <T> T unwrap(Class<T> iface) {
		throw notImplemented();
	}

	public boolean isWrapperFor(Class<?> iface) {
		throw notImplemented();
	}

	public void setBytes(int parameterIndex, byte[] x) {
		throw notImplemented();
	}

	public void setAsciiStream(int parameterIndex, InputStream x, int length) {
		throw notImplemented();
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length) {
		throw notImplemented();
	}

	public void setAsciiStream(int parameterIndex, InputStream x) {
		throw notImplemented();
	}

	public void setUnicodeStream(int parameterIndex, InputStream x, int length) {
		throw notImplemented();
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length) {
		throw notImplemented();
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) {
		throw notImplemented();
	}

	public void setBinaryStream(int parameterIndex, InputStream x) {
		throw notImplemented();
	}

	public void setRef(int parameterIndex, Ref x) {
		throw notImplemented();
	}

	public void setBlob(int parameterIndex, Blob x) {
		throw notImplemented();
	}

	public void setBlob(int parameterIndex, InputStream x, long length) {
		throw notImplemented();
	}

	public void setBlob(int parameterIndex, InputStream x) {
		throw notImplemented();
	}

	public void setArray(int parameterIndex, Array x) {
		throw notImplemented();
	}

	public void setURL(int parameterIndex, URL x) {
		throw notImplemented();
	}

	public void setRowId(int parameterIndex, RowId x) {
		throw notImplemented();
	}

	public void setSQLXML(int parameterIndex, SQLXML xmlObject) {
		throw notImplemented();
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		throw notImplemented();
	}

	public ParameterMetaData getParameterMetaData() {
		throw notImplemented();
	}
}
