/*
 * Connection that also exposes the query executor its statements send through.
 */
package com.fenvevo.core;

import java.sql.Connection;

public interface BaseConnection extends Connection {

	QueryExecutor getQueryExecutor();
}
