/*
 * ResultSet that reports whether the reply described columns, and the update count otherwise.
 */
package com.fenvevo.core;

import java.sql.ResultSet;

public interface BaseResultSet extends ResultSet {

	boolean reallyResultSet();

	int getUpdateCount();
}
