/*
 * Presents an existing connection as a PooledConnection. The constructor links the connection back
 * to this wrapper through its pc field. getConnection hands out that same connection, not a proxy,
 * and statement listeners are stored in the connection's list. Closing the wrapper closes the
 * connection. Connection event listeners are not supported.
 */
package com.fenvevo.jdbc;

import static com.fenvevo.Driver.notImplemented;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.*;

public class OscarPooledConnection implements PooledConnection {
	private final OscarJdbc2Connection connection;

	public OscarPooledConnection(OscarJdbc2Connection connection) {
		this.connection = connection;
		connection.pc = this;
	}

	public Connection getConnection() {
		return connection;
	}

	public void close() throws SQLException {
		connection.close();
	}

	public void addStatementEventListener(StatementEventListener listener) {
		connection.getStatementListeners().add(listener);
	}

	public void removeStatementEventListener(StatementEventListener listener) {
		connection.getStatementListeners().remove(listener);
	}

	public void addConnectionEventListener(ConnectionEventListener listener) {
		throw notImplemented();
	}

	public void removeConnectionEventListener(ConnectionEventListener listener) {
		throw notImplemented();
	}
}
