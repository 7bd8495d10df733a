/*
 * Prepared-statement form of the statement class. Both constructors set statement type 1, and
 * result sets are built through OscarResultSet using this statement's fetch size and max rows.
 * Leaving the implicit cache either records state 3 and hard-closes, or records state 1 and clears
 * the closed flag. Closing notifies the connection's statement listeners before the inherited
 * close runs. The N-prefixed setters delegate to their plain counterparts, and the SQL-string
 * execute and batch methods are rejected with error 435.
 */
package com.fenvevo.jdbc;

import com.fenvevo.core.BaseResultSet;
import com.fenvevo.core.Field;
import com.fenvevo.util.OSQLException;

import java.io.Reader;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

public class OscarPreparedStatement extends OscarStatement implements
		PreparedStatement {
	
	public OscarPreparedStatement(OscarJdbc2Connection connection, String sql)
			throws SQLException {
		super(connection, sql);
		setStatementType(1);
	}

	private OscarPreparedStatement(OscarJdbc2Connection connection,
			PreparedInfo pInfo) throws SQLException {
		super(connection, pInfo);
		setStatementType(1);
	}
	
	@Override
	public BaseResultSet createResultSet(Field[] fields, List tuples,
			String status, int updateCount, long insertOID) throws SQLException {
		// fetchSize and maxrows are read when the result set is created, so later changes to them
		// do not affect it.
		return OscarResultSet.getInstance(this, fields, tuples, status,
				updateCount, insertOID, fetchSize, maxrows);
	}

	/**
	 * 退出隐式缓存, 将缓存状态变更为close并关闭语句.
	 * 
	 * @throws SQLException
	 * */
	public void exitImplicitCacheToClose() throws SQLException {
		cacheState = 3; // 将缓存状态更新为close。
		// The cache state is updated before hardClose, so it is recorded even if hardClose throws.
		hardClose();
	}

	/**
	 * 退出隐式缓存, 将缓存状态变更为活动状态.
	 * 
	 * @throws SQLException
	 * */
	public void exitImplicitCacheToActive() throws SQLException {
		cacheState = 1; // 更新缓存状态，设为活动状态。
		// Only the flag is reset here; unlike the close path, nothing is released.
		isClosed = false; // 重新修改closed标识。
	}

	/* 
	 * @see com.fenvevo.jdbc.OscarStatement#close()
	 */
	@Override
	public void close() throws SQLException {
		if(connection != null) {
			final  List statementListeners = connection.getStatementListeners();
			StatementEvent evt = null;
			// The listeners are copied into an array, so the loop walks a snapshot rather than the
			// live list.
			final StatementEventListener[] local = (StatementEventListener[])statementListeners.toArray(new StatementEventListener[statementListeners.size()]);
			for(int i = 0;i < local.length;i++) {
				final StatementEventListener listener = local[i];
				// The event is built only when at least one listener exists, and the same instance
				// is passed to every listener.
				if (evt == null) {
                    evt = new StatementEvent(connection.getPc() , this);
                }
                listener.statementClosed( evt );
			}
		}
		// Listeners are told before the inherited close runs.
		super.close();
	}

	public void setNString(int parameterIndex, String value) throws SQLException {
		setString(parameterIndex , value);
	}

	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		setCharacterStream( parameterIndex , value , length );
	}

	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		setClob( parameterIndex , value );
	}

	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		setClob( parameterIndex , reader , length );
	}

	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		setCharacterStream(parameterIndex , value);
	}

	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		// Unlike the other setNClob overloads, the reader-only form is bound through
		// setCharacterStream rather than setClob.
		setCharacterStream(parameterIndex , reader);
	}

    /**
     * 预编译语句不支持直接传入SQL的执行方式
     */
    public ResultSet executeQuery(String sql) throws SQLException {
        checkClosed();
		// checkClosed runs first, so its check takes precedence over this rejection.
		throw new OSQLException("OSCAR_00435", "88888", 435);
    }

    public int executeUpdate(String sql) throws SQLException {
        checkClosed();
		throw new OSQLException("OSCAR_00435", "88888", 435);
    }

    public boolean execute(String sql) throws SQLException {
        checkClosed();
		throw new OSQLException("OSCAR_00435", "88888", 435);
    }

    public void addBatch(String sql) throws SQLException {
        checkClosed();
        throw new OSQLException("OSCAR_00435", "88888", 435);
    }
    
}
