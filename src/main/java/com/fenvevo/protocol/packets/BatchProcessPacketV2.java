/*
 * Encodes a whole batch into an in-memory buffer at construction, so write can copy the finished
 * bytes to the socket stream. The layout is 'B', the statement name, the prepare SQL, the marked
 * count, the type-change flag, the column type codes, the row count, and then each row's values in
 * QueryExecutor's value format.
 */
package com.fenvevo.protocol.packets;

import com.fenvevo.core.BaseConnection;
import com.fenvevo.core.QueryExecutor;
import com.fenvevo.jdbc.OscarStatement.BatchRowData;

import java.io.*;
import java.util.List;

public class BatchProcessPacketV2 {
	private ByteArrayOutputStream buffer;

	public BatchProcessPacketV2(List batch, String statementName, String encoding, int batchBufferSize,
			String prepareSql, int marked, boolean bindTypeChanged, BaseConnection connection) throws IOException {
		init(batch, statementName, encoding, batchBufferSize, prepareSql, marked, bindTypeChanged);
	}

	public void init(List batch, String statementName, String encoding, int batchBufferSize, String prepareSql,
			int marked, boolean bindTypeChanged) throws IOException {
		// batchBufferSize is only the starting capacity; the buffer grows past it.
		buffer = new ByteArrayOutputStream(batchBufferSize);
		DataOutputStream out = new DataOutputStream(buffer);
		out.writeByte('B');
		QueryExecutor.writeString(out, statementName, encoding);
		QueryExecutor.writeString(out, prepareSql, encoding);
		out.writeInt(marked);
		out.writeBoolean(bindTypeChanged);
		// An empty batch throws IndexOutOfBoundsException here; every row is encoded with the
		// first row's type codes.
		int[] types = ((BatchRowData) batch.get(0)).getTypes();
		out.writeInt(types.length);
		for (int type : types) {
			out.writeInt(type);
		}
		out.writeInt(batch.size());
		for (Object row : batch) {
			for (int i = 0; i < types.length; i++) {
				QueryExecutor.writeValue(out, ((BatchRowData) row).getData()[i], types[i], encoding);
			}
		}
	}

	public void write(OutputStream out) throws IOException {
		// Nothing is flushed here; QueryExecutor.receive flushes before reading the reply.
		buffer.writeTo(out);
	}
}
