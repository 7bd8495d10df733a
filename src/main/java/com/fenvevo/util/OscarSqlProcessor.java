/*
 * Classifies SQL by its first word. The text is trimmed, split once at whitespace or '(', and the
 * first piece upper-cased, so " select(1)" gives SELECT. DDL means CREATE, ALTER, DROP or
 * TRUNCATE.
 */
package com.fenvevo.util;

public class OscarSqlProcessor {

	public static ParseResult parsing(String sql) {
		return new ParseResult(sql.trim().split("[\\s(]+", 2)[0].toUpperCase());
	}

	public static class ParseResult {
		private final String keyword;

		ParseResult(String keyword) {
			this.keyword = keyword;
		}

		public boolean isSelectSql() {
			return keyword.equals("SELECT");
		}

		public boolean isInsertSql() {
			return keyword.equals("INSERT");
		}

		public boolean isDDLSql() {
			return keyword.matches("CREATE|ALTER|DROP|TRUNCATE");
		}
	}
}
