/*
 * Builds a fully loaded H2 SimpleResultSet from the raw rows of a reply. Each Field becomes a
 * column, and each non-null cell is decoded with the given charset and converted by its type code.
 * A null field array marks a reply with no column description; reallyResultSet then reports false,
 * so statements expose only the update count. Both factory methods reach the same constructor and
 * pass only the fields, rows, encoding, update count and row limit.
 */
package com.fenvevo.jdbc;

import com.fenvevo.core.BaseResultSet;
import com.fenvevo.core.Field;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.*;
import java.sql.Date;
import java.util.List;

import org.h2.tools.SimpleResultSet;

public class OscarResultSet extends SimpleResultSet implements BaseResultSet {
	private final boolean reallyResultSet;
	private final int updateCount;

	private OscarResultSet(Field[] fields, List tuples, String encoding, int updateCount, int maxrows) {
		this.reallyResultSet = fields != null;
		this.updateCount = updateCount;
		// Auto-close is turned off so that reaching the end of the rows does not close the set.
		setAutoClose(false);
		if (fields == null) {
			return;
		}
		for (Field field : fields) {
			addColumn(field.name, field.type, 0, 0);
		}
		Charset charset = Charset.forName(encoding);
		// maxrows 0 means no limit; otherwise extra rows are dropped, so 10 rows with maxrows 3
		// keeps rows 0 to 2.
		for (int r = 0; r < tuples.size() && (maxrows == 0 || r < maxrows); r++) {
			byte[][] tuple = (byte[][]) tuples.get(r);
			Object[] row = new Object[fields.length];
			for (int i = 0; i < row.length; i++) {
				// Type codes are matched against java.sql.Types in toJava; malformed text for a
				// numeric, date or timestamp column throws from the parse.
				row[i] = tuple[i] == null ? null : toJava(new String(tuple[i], charset), fields[i].type);
			}
			addRow(row);
		}
	}

	public static OscarResultSet getInstance(OscarStatement statement, Field[] fields, List tuples,
			String status, int updateCount, long insertOID, int fetchSize, int maxrows) {
		return new OscarResultSet(fields, tuples, statement.connection.getEncoding(), updateCount, maxrows);
	}

	public static OscarResultSet getInstanceV2(OscarStatement statement, OscarJdbc2Connection connection,
			boolean netDataByStr, boolean numericKeepPrecision, int resultSetType, int resultSetConcurrency,
			boolean resultSetCanUpdateable, int fetchdirection, String encoding, String cursorName,
			Field[] fields, List tuples, String status, int updateCount, long insertOID, int fetchSize,
			int maxrows) {
		return new OscarResultSet(fields, tuples, encoding, updateCount, maxrows);
	}

	private static Object toJava(String text, int type) {
		// DOUBLE also maps to BigDecimal, so the exact decimal text is kept; an unmatched code
		// leaves the value a String.
		switch (type) {
		case Types.INTEGER:
			return Integer.valueOf(text);
		case Types.BIGINT:
			return Long.valueOf(text);
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			return new BigDecimal(text);
		case Types.DATE:
			return Date.valueOf(text);
		case Types.TIMESTAMP:
			return Timestamp.valueOf(text);
		case Types.BOOLEAN:
			return Boolean.valueOf(text);
		default:
			return text;
		}
	}

	public boolean reallyResultSet() {
		return reallyResultSet;
	}

	public int getUpdateCount() {
		return updateCount;
	}
}
