package com.fenvevo;

import com.fenvevo.jdbc.OscarJdbc2Connection;

import java.sql.*;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Driver implements java.sql.Driver {
	private static final Pattern URL = Pattern
			.compile("jdbc:oscar://([^:/?]+)(?::(\\d+))?/([^?]*)(?:\\?(.*))?");

	static {
		try {
			DriverManager.registerDriver(new Driver());
		} catch (SQLException e) {
			// A failed registration fails class loading instead of leaving the driver half
			// registered.
			throw new ExceptionInInitializerError(e);
		}
	}

	public static void writeLog(int sessionID, int planID, String message) {
		DriverManager.println("oscar session " + sessionID + " plan " + planID + ": " + message);
	}

	/**
	 * E is erased, so the cast is unchecked and the checked SQLFeatureNotSupportedException
	 * escapes methods that don't declare it; the RuntimeException return type only lets callers
	 * write "throw notImplemented()" so the compiler treats the branch as ending.
	 */
	public static <E extends Exception> RuntimeException notImplemented() throws E {
		throw (E) new SQLFeatureNotSupportedException();
	}

	public Connection connect(String url, Properties info) throws SQLException {
		Matcher m = URL.matcher(url);
		if (!m.matches()) {
			// Returning null instead of throwing tells DriverManager this driver does not handle
			// the URL.
			return null;
		}
		// info becomes the defaults, so a URL pair overrides a caller property with the same key
		// without changing info.
		Properties props = new Properties(info);
		if (m.group(4) != null) {
			for (String pair : m.group(4).split("&")) {
				// Limit 2 keeps any further '=' inside the value, and a key without '=' maps to
				// "".
				String[] kv = pair.split("=", 2);
				props.setProperty(kv[0], kv.length > 1 ? kv[1] : "");
			}
		}
		// Port 2003 is used when the URL omits it; the group holds only digits, so parseInt fails
		// only when the value overflows an int.
		int port = m.group(2) == null ? 2003 : Integer.parseInt(m.group(2));
		return new OscarJdbc2Connection(m.group(1), port, m.group(3), props);
	}

	public boolean acceptsURL(String url) {
		return URL.matcher(url).matches();
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() {
		throw notImplemented();
	}
}
