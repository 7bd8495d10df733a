/*
 * Collects batch rows and passes them to the prepared statement's executeBatchAsyn in groups: when
 * the list reaches 100 rows, and again at finshed. The same list object is passed each time and is
 * emptied only by reInit.
 */
package com.fenvevo.util;

import com.fenvevo.jdbc.OscarPreparedStatementV2;
import com.fenvevo.jdbc.OscarStatement.BatchRowData;

import java.sql.SQLException;
import java.util.*;

public class BatchDataStream {
	private static final int CHUNK_ROWS = 100;
	private final OscarPreparedStatementV2 statement;
	private final List chunk = new ArrayList();

	public BatchDataStream(OscarPreparedStatementV2 statement) {
		this.statement = statement;
	}

	public void addBatchData(BatchRowData row) throws SQLException {
		chunk.add(row);
		// Equality means the hand-off fires when the count is exactly 100.
		if (chunk.size() == CHUNK_ROWS) {
			statement.executeBatchAsyn(chunk);
		}
	}

	public void finshed() throws SQLException {
		statement.executeBatchAsyn(chunk);
	}

	public void reInit() {
		chunk.clear();
	}
}
