/*
 * Exercises the JDBC driver end to end against an in-process server bound to a free loopback port.
 * The server is started once with protocol type 4 and shared by all tests. Each test opens its own
 * database through connect, which also creates table t, so every test passes a different database
 * name. The class itself is the statement event listener that closeTellsStatementListeners
 * registers, and it records close events in closed.
 */
package com.fenvevo;

import static org.junit.Assert.*;

import com.fenvevo.jdbc.*;

import java.io.*;
import java.sql.*;
import java.util.*;

import javax.sql.*;

import org.junit.*;
import org.junit.function.ThrowingRunnable;

import stub.OscarServer;

public class OscarDriverTest implements StatementEventListener {
	/**
	 * Set once in startServer before any test runs and read by every test.
	 */
	private static int port;
	private final List<StatementEvent> closed = new ArrayList<>();

	public void statementClosed(StatementEvent event) {
		closed.add(event);
	}

	public void statementErrorOccurred(StatementEvent event) {
	}

	@BeforeClass
	public static void startServer() throws IOException {
		// Protocol type 4 serves every test; batchErrors starts a second server with type 3.
		port = start(4);
	}

	/**
	 * Port 0 lets the system pick a free port, and getPort reports the one actually bound.
	 */
	private static int start(int protocolType) throws IOException {
		OscarServer server = new OscarServer(0, protocolType);
		server.start();
		return server.getPort();
	}

	/**
	 * The database name may carry URL options after it, as in "stream?useAsynBatch=true".
	 */
	private static Connection connect(int port, String db) throws SQLException {
		Connection conn = DriverManager.getConnection("jdbc:oscar://localhost:" + port + "/" + db, "sa", "");
		conn.createStatement().executeUpdate("create table t (id int primary key, name varchar(9), v bigint, d date)");
		return conn;
	}

	/**
	 * Reads column 1 of the first row; the result of next is not checked.
	 */
	private static String first(ResultSet rs) throws SQLException {
		rs.next();
		return rs.getString(1);
	}

	/**
	 * Fails the test unless the call throws SQLException, and returns its vendor code so callers
	 * can assert it or ignore it.
	 */
	private static int code(ThrowingRunnable call) {
		return assertThrows(SQLException.class, call).getErrorCode();
	}

	/**
	 * Binds each id to parameter 1 and queues it; the statement is returned without being
	 * executed.
	 */
	private static PreparedStatement batch(Connection conn, String sql, int... ids) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int id : ids) {
			ps.setInt(1, id);
			ps.addBatch();
		}
		return ps;
	}

	@Test
	public void preparedInsertAndQuery() throws SQLException {
		Connection conn = connect(port, "query");
		PreparedStatement insert = conn.prepareStatement("insert into t (id, name, d) values (?, ?, ?)");
		for (int id = 1; id <= 2; id++) {
			insert.setInt(1, id);
			insert.setNString(2, "n" + id);
			insert.setDate(3, java.sql.Date.valueOf("2020-01-0" + id));
			assertEquals(1, insert.executeUpdate());
		}
		PreparedStatement query = conn.prepareStatement("select id, name, d from t where id > ? order by id");
		query.setInt(1, 0);
		ResultSet rs = query.executeQuery();
		String rows = "";
		while (rs.next()) {
			rows += rs.getInt(1) + " " + rs.getString(2) + " " + rs.getDate(3) + ",";
		}
		assertEquals("1 n1 2020-01-01,2 n2 2020-01-02,", rows);
		// JDBC forbids the SQL-string execute methods on a PreparedStatement, and this driver
		// reports that with code 435.
		assertEquals(435, code(() -> query.executeQuery("select 1")));
	}

	@Test
	public void batchConvertsTypesAndRunsAgain() throws SQLException {
		Connection conn = connect(port, "batch");
		PreparedStatement ps = conn.prepareStatement("insert into t (id, v) values (?, ?)");
		// A string bound for the int column and an int bound for the bigint column must both be
		// converted.
		ps.setString(1, "7");
		ps.setLong(2, 70);
		ps.addBatch();
		ps.setInt(1, 8);
		ps.setInt(2, 80);
		ps.addBatch();
		assertArrayEquals(new int[] { 1, 1 }, ps.executeBatch());
		// Only parameter 1 is rebound, so v keeps 80 from the previous row, which gives "9:80".
		ps.setInt(1, 9);
		ps.addBatch();
		assertArrayEquals(new int[] { 1 }, ps.executeBatch());
		assertEquals("7:70,8:80,9:80", first(conn.createStatement().executeQuery("select listagg(id || ':' || v) within group (order by id) from t")));
	}

	@Test
	public void batchErrors() throws Exception {
		Connection conn = connect(port, "batchErrors");
		// Id 1 is queued twice, so the second entry breaks the primary key; the update counts hold
		// only the first row's 1, and id 2 is not reported.
		PreparedStatement ps = batch(conn, "insert into t (id) values (?)", 1, 1, 2);
		assertArrayEquals(new int[] { 1 }, assertThrows(BatchUpdateException.class, ps::executeBatch).getUpdateCounts());
		ps.setString(1, "5");
		ps.addBatch();
		ps.setString(1, "x");
		ps.addBatch();
		ps.setInt(1, 3);
		ps.addBatch();
		code(ps::executeBatch);
		// A query cannot be batched and is refused with 403.
		assertEquals(403, code(batch(conn, "select ?", 1)::executeBatch));
		// One "?" plus 255 ",?" gives 256 placeholders; against the protocol type 3 server this
		// batch fails with 430.
		String wide = "select ?" + String.join("", Collections.nCopies(255, ",?"));
		assertEquals(430, code(batch(connect(start(3), "old"), wide, 1)::executeBatch));
	}

	@Test
	public void streamedBatch() throws SQLException {
		Connection conn = connect(port, "stream?useAsynBatch=true");
		PreparedStatement ps = conn.prepareStatement("insert into t (id, name) values (?, ?)");
		for (int id = 0; id < 500; id++) {
			ps.setInt(1, id);
			ps.setString(2, "r" + id);
			ps.addBatch();
			// At ids 249 and 499 the count must be 200 and then 450, so rows are already sent
			// before executeBatch with the last 50 held back; id + 1 - 50 is added as numbers
			// before the string is appended.
			if (id % 250 == 249) {
				assertEquals(id + 1 - 50 + "", first(conn.createStatement().executeQuery("select count(*) from t")));
				assertNotNull(ps.executeBatch());
			}
		}
		// Checks that each name was paired with its own id.
		assertEquals("500", first(conn.createStatement().executeQuery("select count(*) from t where name = 'r' || id")));
		// The leftover bindings from id 499 are queued again, duplicating that key, and "x" cannot
		// be an int, so the batch must fail.
		ps.addBatch();
		ps.setString(1, "x");
		ps.addBatch();
		code(ps::executeBatch);
	}

	@Test
	public void metaDataBeforeExecution() throws SQLException {
		Connection conn = connect(port, "meta");
		PreparedStatement select = conn.prepareStatement("select id, name from t where id = ?");
		assertColumns(select.getMetaData());
		// An insert has no result columns, so its metadata is null, and asking for it must not
		// disturb the select's metadata.
		assertNull(conn.prepareStatement("insert into t (id) values (?)").getMetaData());
		assertColumns(select.getMetaData());
		select.setInt(1, 1);
		select.executeQuery();
		assertColumns(select.getMetaData());
	}

	private static void assertColumns(ResultSetMetaData md) throws SQLException {
		// Types 4 and 12 are java.sql.Types.INTEGER and VARCHAR, and column names come back upper
		// case.
		assertEquals("2 ID 4 NAME 12", md.getColumnCount() + " " + md.getColumnName(1) + " " + md.getColumnType(1)
				+ " " + md.getColumnName(2) + " " + md.getColumnType(2));
	}

	@Test
	public void closeTellsStatementListeners() throws SQLException {
		OscarPooledConnection pc = new OscarPooledConnection((OscarJdbc2Connection) connect(port, "pool"));
		pc.addStatementEventListener(this);
		// Only this close happens while the listener is registered, so exactly one event is
		// expected and it must carry this same statement object.
		PreparedStatement ps = pc.getConnection().prepareStatement("select 1");
		ps.close();
		pc.removeStatementEventListener(this);
		pc.getConnection().prepareStatement("select 1").close();
		assertEquals(1, closed.size());
		assertSame(ps, closed.get(0).getStatement());
	}

	@Test
	public void implicitCacheClosesAndReactivates() throws SQLException {
		// The parameter bound before closing must survive reactivation, since the final query does
		// not rebind it and still returns 5.
		OscarPreparedStatementV2 ps = (OscarPreparedStatementV2) connect(port, "cache").prepareStatement("select ?");
		ps.setInt(1, 5);
		ps.exitImplicitCacheToClose();
		assertTrue(ps.isClosed());
		assertThrows(SQLException.class, ps::executeQuery);
		ps.exitImplicitCacheToActive();
		assertFalse(ps.isClosed());
		assertEquals("5", first(ps.executeQuery()));
	}

	@Test
	public void logWritesThroughDriverManager() throws SQLException {
		Connection conn = connect(port, "log?log=true");
		StringWriter log = new StringWriter();
		// The writer is set after connecting and reset in finally, so no other test logs into it.
		DriverManager.setLogWriter(new PrintWriter(log));
		try {
			batch(conn, "insert into t (id) values (?)", 1).executeBatch();
		} finally {
			DriverManager.setLogWriter(null);
		}
		assertTrue(log.toString().contains("session " + ((OscarJdbc2Connection) conn).getSessionID() + " plan ") && log.toString().contains("executeBatch()"));
	}
}
