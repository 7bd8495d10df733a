/*
 * Speaks a byte-tagged protocol over one socket. startup sends the login strings and reads back
 * the session id and protocol type. execute and executeBatch each send one request, and receive
 * then reads tagged messages up to 'Z', gathering columns, rows, status and any error into a
 * result set that the calling statement builds. After startup, strings travel as an int length
 * plus bytes in the session encoding, with -1 for null. Requests and replies share one pair of
 * streams and one plan counter, so each reply must be read to 'Z' before the next request is sent.
 */
package com.fenvevo.core;

import com.fenvevo.jdbc.OscarStatement;
import com.fenvevo.protocol.packets.BatchProcessPacketV2;
import com.fenvevo.util.OSQLException;

import java.io.*;
import java.net.Socket;
import java.sql.SQLException;
import java.util.*;

public class QueryExecutor {
	private final DataInputStream in;
	private final DataOutputStream out;
	private final String encoding;
	private int planID;

	public QueryExecutor(Socket socket, String encoding) throws IOException {
		this.encoding = encoding;
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	public int[] startup(String database, String user, String password) throws SQLException {
		try {
			// Startup strings use writeUTF (a 2-byte length plus modified UTF-8), unlike the
			// length-prefixed writeString used for every later message.
			out.writeUTF(database);
			out.writeUTF(user);
			out.writeUTF(password);
			out.writeUTF(encoding);
			out.flush();
			// An 'E' reply carries the message and then the SQLSTATE; any other byte is followed
			// by the session id and the protocol type.
			if (in.readByte() == 'E') {
				throw new OSQLException(readString(), readString(), 0);
			}
			return new int[] { in.readInt(), in.readInt() };
		} catch (IOException e) {
			throw broken(e);
		}
	}

	public BaseResultSet execute(String[] fragments, Object[] binds, int[] types, OscarStatement statement)
			throws SQLException {
		try {
			out.writeByte('Q');
			// Joining the fragments with '?' restores the original text, so ["a=", " and b=", ""]
			// becomes "a=? and b=?" and is followed by a count of 2 binds.
			writeString(out, String.join("?", fragments), encoding);
			out.writeInt(binds.length);
			for (int i = 0; i < binds.length; i++) {
				out.writeInt(types[i]);
				writeValue(out, binds[i], types[i], encoding);
			}
			return receive(statement, null);
		} catch (IOException e) {
			throw broken(e);
		}
	}

	public void executeBatch(BatchProcessPacketV2 packet, OscarStatement statement, int[] resultSize)
			throws SQLException {
		try {
			packet.write(out);
			// The batch reply is stored on the statement; receive fills resultSize as it goes.
			statement.result = receive(statement, resultSize);
		} catch (IOException e) {
			throw broken(e);
		}
	}

	private BaseResultSet receive(OscarStatement statement, int[] resultSize) throws IOException, SQLException {
		// The request is flushed here, before any read, so the whole buffered request reaches the
		// server.
		out.flush();
		// Counts the requests sent on this connection, raised before the reply is read.
		planID++;
		Field[] fields = null;
		List tuples = new ArrayList();
		String status = null;
		int count = 0, done = 0;
		SQLException error = null;
		for (;;) {
			switch (in.readByte()) {
			case 'T':
				// A 'T' message gives the column count, then a name and type code for each column;
				// 'D' rows rely on fields set by an earlier 'T'.
				fields = new Field[in.readInt()];
				for (int i = 0; i < fields.length; i++) {
					fields[i] = new Field(readString(), in.readInt());
				}
				break;
			case 'D':
				// One byte array per column; readBytes yields null for SQL NULL.
				byte[][] tuple = new byte[fields.length][];
				for (int i = 0; i < tuple.length; i++) {
					tuple[i] = readBytes();
				}
				tuples.add(tuple);
				break;
			case 'C':
				status = readString();
				count = in.readInt();
				// In a batch, each 'C' fills the next slot of resultSize, and updateBatchCount
				// records how many slots are filled; more 'C' messages than slots throws
				// ArrayIndexOutOfBoundsException.
				if (resultSize != null) {
					resultSize[done++] = count;
					statement.updateBatchCount = done;
				}
				break;
			case 'E':
				// The error is kept rather than thrown so the rest of the reply up to 'Z' is still
				// read and the stream stays aligned for the next request.
				error = new OSQLException(readString(), readString(), 0);
				break;
			case 'Z':
				if (error != null) {
					throw error;
				}
				// The result carries the last 'C' status and count; fields stay null when no 'T'
				// arrived, which the result set treats as an update-only reply.
				return statement.createResultSet(fields, tuples, status, count, 0);
			}
		}
	}

	public int getPlanID() {
		return planID;
	}

	public void close() throws SQLException {
		try {
			in.close();
		} catch (IOException e) {
			throw broken(e);
		}
	}

	private byte[] readBytes() throws IOException {
		int length = in.readInt();
		// A negative length marks a null value.
		if (length < 0) {
			return null;
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return bytes;
	}

	private String readString() throws IOException {
		byte[] bytes = readBytes();
		return bytes == null ? null : new String(bytes, encoding);
	}

	private static SQLException broken(IOException e) {
		// Every socket IOException maps to SQLSTATE 08006, the standard connection-failure class.
		return new OSQLException(e.toString(), "08006", 0);
	}

	public static void writeString(DataOutputStream out, String s, String encoding) throws IOException {
		if (s == null) {
			out.writeInt(-1);
			return;
		}
		byte[] bytes = s.getBytes(encoding);
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	public static void writeValue(DataOutputStream out, Object value, int type, String encoding)
			throws IOException {
		// A value frame is a presence byte (0 for null, 1 otherwise), then an int for type 23, a
		// long for 24, or otherwise the toString text as a length-prefixed string; a Long 5 with
		// type 24 writes 1 followed by 8 bytes.
		out.writeByte(value == null ? 0 : 1);
		if (value == null) {
			return;
		} else if (type == 23) {
			out.writeInt(((Number) value).intValue());
		} else if (type == 24) {
			out.writeLong(((Number) value).longValue());
		} else {
			writeString(out, value.toString(), encoding);
		}
	}
}
