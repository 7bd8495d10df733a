/*
 * Carries the SQL text that the package-private OscarStatement constructor splits into fragments.
 */
package com.fenvevo.jdbc;

class PreparedInfo {
	String sql;
}
