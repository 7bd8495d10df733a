/*
 * SQLException carrying a message, a SQLSTATE and a vendor code; every driver error in this code
 * uses code 0.
 */
package com.fenvevo.util;

import java.sql.SQLException;

public class OSQLException extends SQLException {

	public OSQLException(String message, String sqlState, int code) {
		super(message, sqlState, code);
	}
}
