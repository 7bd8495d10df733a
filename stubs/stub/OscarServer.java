/* Stand-in for the Oscar server: speaks the driver's protocol and runs the SQL on in-memory H2. */
package stub;

import com.fenvevo.core.QueryExecutor;

import java.io.*;
import java.net.*;
import java.sql.*;
import java.util.*;
import java.util.regex.*;

public class OscarServer extends Thread {
	private static final Pattern PREPARE = Pattern.compile("PREPARE (\\S+) AS (.*)", Pattern.DOTALL);
	private static final String DESCRIBE = "GET ROWDESCRIPTION FOR ";
	private final ServerSocket server;
	private final int protocolType;

	public OscarServer(int port, int protocolType) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.protocolType = protocolType;
		setDaemon(true);
	}

	public static void main(String[] args) throws IOException {
		new OscarServer(args.length > 0 ? Integer.parseInt(args[0]) : 2003,
				args.length > 1 ? Integer.parseInt(args[1]) : 4).run();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void run() {
		try {
			while (true) {
				new Client(server.accept()).start();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private class Client extends Thread {
		private final Map<String, String> prepared = new HashMap<>();
		private final DataInputStream in;
		private final DataOutputStream out;
		private String encoding;
		private Connection h2;

		Client(Socket socket) throws IOException {
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			setDaemon(true);
		}

		public void run() {
			try (InputStream closesSocket = in;
					Connection c = DriverManager.getConnection("jdbc:h2:mem:" + in.readUTF() + ";DB_CLOSE_DELAY=-1")) {
				h2 = c;
				in.readUTF();
				in.readUTF();
				encoding = in.readUTF();
				out.writeByte('R');
				out.writeInt((int) getId());
				out.writeInt(protocolType);
				while (true) {
					out.flush();
					try {
						serve(in.readByte(), readString());
					} catch (SQLException e) {
						out.writeByte('E');
						writeString(e.getMessage());
						writeString(e.getSQLState());
					}
					out.writeByte('Z');
				}
			} catch (IOException | SQLException e) {
			}
		}

		private void serve(byte kind, String sql) throws IOException, SQLException {
			List<Object[]> rows = new ArrayList<>();
			if (kind == 'Q') {
				rows.add(readRow(null));
			} else {
				String prepare = readString();
				in.readInt();
				in.readByte();
				int[] types = new int[in.readInt()];
				for (int i = 0; i < types.length; i++) {
					types[i] = in.readInt();
				}
				for (int r = in.readInt(); r > 0; r--) {
					rows.add(readRow(types));
				}
				if (prepare != null) {
					prepare(prepare);
				}
				sql = prepared.get(sql);
			}
			if (prepare(sql)) {
				complete(0);
			} else if (sql.startsWith(DESCRIBE)) {
				try (PreparedStatement ps = h2.prepareStatement(prepared.get(sql.substring(DESCRIBE.length())))) {
					if (ps.getMetaData() != null) {
						describe(ps.getMetaData());
					}
					complete(0);
				}
			} else {
				for (Object[] row : rows) {
					run(sql, row);
				}
			}
		}

		private boolean prepare(String sql) {
			Matcher m = PREPARE.matcher(sql);
			if (m.matches()) {
				prepared.put(m.group(1), m.group(2));
			}
			return m.matches();
		}

		private void run(String sql, Object[] params) throws IOException, SQLException {
			try (PreparedStatement ps = h2.prepareStatement(sql)) {
				for (int i = 0; i < params.length; i++) {
					ps.setObject(i + 1, params[i]);
				}
				if (!ps.execute()) {
					complete(ps.getUpdateCount());
					return;
				}
				ResultSet rs = ps.getResultSet();
				describe(rs.getMetaData());
				int rows = 0;
				for (; rs.next(); rows++) {
					out.writeByte('D');
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						writeString(rs.getString(i));
					}
				}
				complete(rows);
			}
		}

		private void describe(ResultSetMetaData md) throws IOException, SQLException {
			out.writeByte('T');
			out.writeInt(md.getColumnCount());
			for (int i = 1; i <= md.getColumnCount(); i++) {
				writeString(md.getColumnLabel(i));
				out.writeInt(md.getColumnType(i));
			}
		}

		private void complete(int count) throws IOException {
			out.writeByte('C');
			writeString("OK");
			out.writeInt(count);
		}

		private Object[] readRow(int[] types) throws IOException {
			Object[] row = new Object[types == null ? in.readInt() : types.length];
			for (int i = 0; i < row.length; i++) {
				row[i] = readValue(types == null ? in.readInt() : types[i]);
			}
			return row;
		}

		private Object readValue(int type) throws IOException {
			if (in.readByte() == 0) {
				return null;
			}
			return type == 23 ? (Object) in.readInt() : type == 24 ? (Object) in.readLong() : readString();
		}

		private String readString() throws IOException {
			int length = in.readInt();
			if (length < 0) {
				return null;
			}
			byte[] bytes = new byte[length];
			in.readFully(bytes);
			return new String(bytes, encoding);
		}

		private void writeString(String s) throws IOException {
			QueryExecutor.writeString(out, s, encoding);
		}
	}
}
