/*
 * Stand-in for the middleware server that the driver talks to, which can't be had. Each session
 * runs on a real database through JDBC (H2 by default); the dsn of the connection URL picks the
 * database, uid and pwd its user. One listener serves the driver's socket protocol, the HTTP
 * tunnel and the gateway lookup.
 *
 * Settings, as name=value arguments: port (9999), host (127.0.0.1), db (a JDBC URL in which {dsn}
 * stands for the dsn; jdbc:h2:mem:{dsn};DB_CLOSE_DELAY=-1), charset (of text on the wire;
 * ISO-8859-1), keystore and storepass (a PKCS12 key store; without one, TLS is refused).
 *
 * The protocol. Ints, octet strings (null, empty, bytes) and raw 4-byte ints are those of
 * ids.net.Socket; text is an octet string in the charset.
 *  - Handshake: "GET <cgi>/conn?<options> HTTP/1.0", header lines, a blank line. The answer is
 *    "HTTP/1.0 202 Accepted", a blank line, then int isolation, text catalog, int session id.
 *    With ssl=1 among the options and a key store, the answer is the single line
 *    "HTTP/1.0 101 Switching to TLS"; TLS starts on the same socket and the GET comes again.
 *  - Request item: int sid, int code. Sid 0 or less names the connection, others a statement.
 *  - Answer: int status (0, 200, 204, 404 or other as below), then its values. Status 500 is an
 *    error: text message, text SQLState, int vendor code.
 *  - Connection codes: 1 new statement (int type, int concurrency; 200 int sid), 2 close (0),
 *    5 warnings (200 int n, n times message, state, code; then forgotten), 177 auto-commit and
 *    180 read-only (int, 0 = true; 0), 181 isolation (int; 0), 152 catalog (text; 0), 179 commit,
 *    178 rollback (0), 162 native SQL (text; 200 text), 0x60|22 supp and 0x60|23 limt (200 int n,
 *    n raw ints), 0x60|24 misc (200 int n, n texts), 0x60|25 convert (int from, int to; 404 when
 *    supported, else 0), 0x60|17..21 function lists and keywords (200 text).
 *  - Statement codes: 2 close (0); 4 submit (int mode, int cache rows, text SQL): mode 1 prepares
 *    (0), mode 0 executes (a result); 5 warnings; 6 describe (200, per column int flags, int
 *    display size, texts label, table, schema, catalog, type name); 0x60|0..16 catalog query (int
 *    n, n texts; 200, then a description as in a result); 154 parameter set, then items
 *    144|145|146 (int index, int type, an int more if index < 0 or item 145, a value unless item
 *    145 or a stream), each row ended by 0x30|p (p 0 execute, 6 update, 7 delete, 8 insert row;
 *    answered by a result), 26 ends the set; 0x30|p alone runs with no parameters; a stream value
 *    is asked for by status 200 and int index, and comes as items 131 (int more, bytes), each
 *    answered by 0 while more follow; 0x40|3 absolute and 0x40|4 relative fetch (int n; 200,
 *    int -items, the row number on absolute or scrolling ones, the row status on scrolling ones,
 *    the values; -0 for no row); 69 cache fill (int +/-rows; 200, per row int items, [status],
 *    values; a negative int ends it early); 65 move the cursor (int rows; no answer); 66 long
 *    value (int column: 200 -1 bytes, or 200 0 for null; minus the column: 200 and the length,
 *    nothing more to stream); 0 close a stream (no answer); 17 out parameter (int index; 200 value);
 *    147 clear parameters (0); 35 cursor name (200 text).
 *  - A result: 204, then the update count, or minus the column count and per column int type,
 *    int scale (-1 for a long value held back without a row cache), int precision, int nullable,
 *    text name. Types are ODBC 2 codes, DATE 9, TIME 10, TIMESTAMP 11.
 *  - HTTP tunnel: POST <cgi>/conn?IDSS_SID=? opens a session and answers its id and a newline;
 *    POST <cgi>/conn?IDSS_SID=<id> carries client bytes and answers the session's bytes; a
 *    single byte 0xA5 asks only for waiting answers.
 *  - Gateway: GET of a cgi whose last part holds idsa or idsc answers an idss-server: host:port
 *    header naming this listener.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import ids.net.Socket;

public class StandInServer implements Runnable {
	final ServerSocket listener;
	final String host, dbUrl, charset;
	final SSLContext tls;
	final Map<String, Tunnel> tunnels = new ConcurrentHashMap<>();
	int sessions;

	public StandInServer(Properties p) throws Exception {
		host = p.getProperty("host", "127.0.0.1");
		dbUrl = p.getProperty("db", "jdbc:h2:mem:{dsn};DB_CLOSE_DELAY=-1");
		charset = p.getProperty("charset", "ISO-8859-1");
		listener = new ServerSocket(Integer.parseInt(p.getProperty("port", "9999")), 50, InetAddress.getByName(host));
		String ks = p.getProperty("keystore");
		if (ks == null) {
			tls = null;
		} else {
			char[] pass = p.getProperty("storepass", "").toCharArray();
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(ks)) {
				store.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, pass);
			tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
		}
	}

	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		for (String a : args) p.setProperty(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
		StandInServer s = new StandInServer(p);
		System.out.println("Stand-in server listening on " + s.host + ":" + s.getPort());
		s.run();
	}

	public int getPort() {
		return listener.getLocalPort();
	}

	public void close() throws IOException {
		listener.close();
	}

	public void run() {
		try {
			for (;;) {
				java.net.Socket s = listener.accept();
				start(() -> serve(s));
			}
		} catch (IOException e) {
			// the listener was closed
		}
	}

	static void start(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	static Socket wire(java.net.Socket s) throws IOException {
		Socket w = new Socket();
		w.init(s);
		w.init(8192);
		return w;
	}

	/** Reads an HTTP request head: the request line, then the headers by lower-case name. */
	static String head(Socket w, Map<String, String> headers) throws IOException {
		String line = w.readLn();
		for (String h; (h = w.readLn()).length() > 0; ) {
			int ix = h.indexOf(':');
			if (ix > 0) headers.put(h.substring(0, ix).trim().toLowerCase(), h.substring(ix + 1).trim());
		}
		return line;
	}

	static void respond(Socket w, String status, String head, byte[] body) throws IOException {
		w.send("HTTP/1.0 " + status + "\r\n" + head + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n");
		w.send(body);
		w.flushOutput();
	}

	void serve(java.net.Socket s) {
		try {
			Socket w = wire(s);
			Map<String, String> headers = new HashMap<>();
			String line = head(w, headers);
			String path = line.split(" ")[1];
			int conn = path.indexOf("/conn?");
			String cgi = conn < 0 ? path : path.substring(0, conn);
			String last = cgi.substring(cgi.lastIndexOf('/') + 1);
			if (line.startsWith("POST ")) {
				byte[] body = w.readBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
				tunnel(w, path.substring(path.indexOf("IDSS_SID=") + 9), body);
			} else if (last.contains("idsa") || last.contains("idsc")) {
				respond(w, "200 OK", "idss-server: " + host + ":" + getPort() + "\r\n", new byte[0]);
			} else {
				new Session(w, s).run(line);
			}
		} catch (Exception e) {
			// the peer went away
		} finally {
			try {
				s.close();
			} catch (IOException e) {}
		}
	}

	void tunnel(Socket w, String id, byte[] body) throws Exception {
		Tunnel t;
		if (id.equals("?")) {
			t = new Tunnel();
			synchronized (this) {
				id = Integer.toString(++sessions);
			}
			tunnels.put(id, t);
			String sid = id;
			start(() -> {
				try {
					Socket tw = wire(t);
					new Session(tw, t).run(head(tw, new HashMap<>()));
				} catch (Exception e) {
				} finally {
					t.close();
					tunnels.remove(sid);
				}
			});
			respond(w, "200 OK", "Content-Type: text/plain\r\n", (id + "\n").getBytes());
		} else if ((t = tunnels.get(id)) == null) {
			respond(w, "404 Not Found", "", new byte[0]);
		} else {
			byte[] out = t.exchange(body, body.length == 1 && (body[0] & 0xff) == Socket.CLIENT_REQUEST);
			respond(w, "200 OK", "Content-Type: application/octet-stream\r\n", out);
		}
	}

	/** The two ends of a tunnelled session: bytes posted in, answers collected for the reply. */
	static class Tunnel extends java.net.Socket {
		private byte[] in = new byte[0];
		private int pos;
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private boolean waiting, done;

		public InputStream getInputStream() {
			return new InputStream() {
				public int read() throws IOException {
					byte[] b = new byte[1];
					return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
				}
				public int read(byte[] b, int off, int len) throws IOException {
					synchronized (Tunnel.this) {
						try {
							while (pos == in.length && !done) {
								waiting = true;
								Tunnel.this.notifyAll();
								Tunnel.this.wait();
							}
						} catch (InterruptedException e) {
							throw new IOException(e);
						}
						waiting = false;
						if (pos == in.length) return -1;
						len = Math.min(len, in.length - pos);
						System.arraycopy(in, pos, b, off, len);
						pos += len;
						return len;
					}
				}
			};
		}

		public OutputStream getOutputStream() {
			return new OutputStream() {
				public void write(int b) {
					write(new byte[] {(byte) b}, 0, 1);
				}
				public void write(byte[] b, int off, int len) {
					synchronized (Tunnel.this) {
						out.write(b, off, len);
						Tunnel.this.notifyAll();
					}
				}
			};
		}

		/** Hands posted bytes to the session and waits a while until it has used them, or for answers. */
		synchronized byte[] exchange(byte[] body, boolean poll) throws InterruptedException {
			if (!poll) {
				byte[] n = new byte[in.length - pos + body.length];
				System.arraycopy(in, pos, n, 0, in.length - pos);
				System.arraycopy(body, 0, n, in.length - pos, body.length);
				in = n;
				pos = 0;
				notifyAll();
			}
			// a slow answer comes on a poll
			long end = System.currentTimeMillis() + (poll ? 60000 : 1000);
			while (!done && (poll ? out.size() == 0 : !(waiting && pos == in.length))) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) break;
				wait(left);
			}
			byte[] r = out.toByteArray();
			out.reset();
			return r;
		}

		public synchronized void close() {
			done = true;
			notifyAll();
		}
	}

	/** Capability bits of DatabaseMetaData, word by word from bit 0 up (null: not used). */
	static final String[][] SUPP = {
		{"allProceduresAreCallable", "allTablesAreSelectable", "dataDefinitionCausesTransactionCommit",
		 "dataDefinitionIgnoredInTransactions", "supportsDataDefinitionAndDataManipulationTransactions",
		 "supportsDataManipulationTransactionsOnly", "supportsTransactions", "doesMaxRowSizeIncludeBlobs",
		 "isCatalogAtStart", "isReadOnly", "nullPlusNonNullIsNull", "nullsAreSortedAtEnd",
		 "nullsAreSortedAtStart", "nullsAreSortedHigh", "nullsAreSortedLow", "storesLowerCaseIdentifiers",
		 "storesMixedCaseIdentifiers", "storesUpperCaseIdentifiers", "supportsMixedCaseIdentifiers",
		 "storesLowerCaseQuotedIdentifiers", "storesMixedCaseQuotedIdentifiers",
		 "storesUpperCaseQuotedIdentifiers", "supportsMixedCaseQuotedIdentifiers",
		 "supportsAlterTableWithAddColumn", "supportsAlterTableWithDropColumn", null, null, null,
		 "supportsCatalogsInDataManipulation", "supportsCatalogsInIndexDefinitions",
		 "supportsCatalogsInPrivilegeDefinitions", "supportsCatalogsInProcedureCalls"},
		{"supportsCatalogsInTableDefinitions", "supportsColumnAliasing", "supportsConvert",
		 "supportsCoreSQLGrammar", "supportsExtendedSQLGrammar", "supportsMinimumSQLGrammar",
		 "supportsCorrelatedSubqueries", "supportsSubqueriesInComparisons", "supportsSubqueriesInExists",
		 "supportsSubqueriesInIns", "supportsSubqueriesInQuantifieds", "supportsDifferentTableCorrelationNames",
		 "supportsTableCorrelationNames", "supportsExpressionsInOrderBy", "supportsFullOuterJoins",
		 "supportsLimitedOuterJoins", "supportsGroupBy", "supportsGroupByBeyondSelect",
		 "supportsGroupByUnrelated", "supportsIntegrityEnhancementFacility", "supportsLikeEscapeClause",
		 "supportsMultipleResultSets", "supportsMultipleTransactions", "supportsNonNullableColumns",
		 "supportsOpenCursorsAcrossCommit", "supportsOpenStatementsAcrossCommit",
		 "supportsOpenCursorsAcrossRollback", "supportsOpenStatementsAcrossRollback",
		 "supportsOrderByUnrelated", "supportsOuterJoins", "supportsPositionedDelete", "supportsPositionedUpdate"},
		{"supportsSelectForUpdate", "supportsSchemasInDataManipulation", "supportsSchemasInIndexDefinitions",
		 "supportsSchemasInPrivilegeDefinitions", "supportsSchemasInProcedureCalls",
		 "supportsSchemasInTableDefinitions", "supportsStoredProcedures", "supportsUnion", "supportsUnionAll",
		 "usesLocalFilePerTable", "usesLocalFiles"}};
	/** Limits 2 to 21, in order. */
	static final String[] LIMT = {"getMaxBinaryLiteralLength", "getMaxCatalogNameLength",
		"getMaxCharLiteralLength", "getMaxColumnNameLength", "getMaxColumnsInGroupBy", "getMaxColumnsInIndex",
		"getMaxColumnsInOrderBy", "getMaxColumnsInSelect", "getMaxColumnsInTable", "getMaxConnections",
		"getMaxCursorNameLength", "getMaxIndexLength", "getMaxProcedureNameLength", "getMaxRowSize",
		"getMaxSchemaNameLength", "getMaxStatementLength", "getMaxStatements", "getMaxTableNameLength",
		"getMaxTablesInSelect", "getMaxUserNameLength"};
	static final String[] MISC = {"getCatalogSeparator", "getCatalogTerm", "getDatabaseProductName",
		"getDatabaseProductVersion", "getExtraNameCharacters", "getIdentifierQuoteString", "getProcedureTerm",
		"getSchemaTerm", "getSearchStringEscape", "getUserName"};
	static final String[] INFO = {"getNumericFunctions", "getSQLKeywords", "getStringFunctions",
		"getSystemFunctions", "getTimeDateFunctions"};

	/** Maps a JDBC type to the wire's ODBC 2 type. */
	static int odbc(int t) {
		switch (t) {
		case Types.BOOLEAN: return Types.BIT;
		case Types.DATE: return 9;
		case Types.TIME: return 10;
		case Types.TIMESTAMP: return 11;
		case Types.CLOB: case Types.NCLOB: case Types.LONGNVARCHAR: return Types.LONGVARCHAR;
		case Types.BLOB: return Types.LONGVARBINARY;
		case Types.NCHAR: return Types.CHAR;
		default: return t >= Types.BIT && t <= Types.VARCHAR ? t : Types.VARCHAR;
		}
	}

	/** Maps a wire type back to JDBC. */
	static int jdbc(int t) {
		return t == 9 ? Types.DATE : t == 10 ? Types.TIME : t == 11 ? Types.TIMESTAMP : t;
	}

	static boolean binary(int t) {
		return t == Types.BINARY || t == Types.VARBINARY || t == Types.LONGVARBINARY;
	}

	/** One client connection: a database session and its statements. */
	class Session {
		final Socket w;
		final java.net.Socket sock;
		Connection db;
		final Map<Integer, Stmt> stmts = new HashMap<>();
		int nextSid;

		Session(Socket w, java.net.Socket sock) {
			this.w = w;
			this.sock = sock;
		}

		void run(String line) throws Exception {
			Socket w = this.w;
			Map<String, String> opt = options(line);
			if (opt.containsKey("ssl") && !opt.get("ssl").equals("0")) {
				if (tls == null) {
					w.send("HTTP/1.0 202 Accepted\r\n\r\n");
					w.flushOutput();
					return;
				}
				w.send("HTTP/1.0 101 Switching to TLS\r\n");
				w.flushOutput();
				SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(sock, null, true);
				ssl.setUseClientMode(false);
				w.init(ssl);
				w.init(8192);
				opt = options(head(w, new HashMap<>()));
			}
			try {
				db = DriverManager.getConnection(dbUrl.replace("{dsn}", opt.getOrDefault("dsn", "")),
					opt.get("uid"), opt.get("pwd"));
			} catch (SQLException e) {
				w.send("HTTP/1.0 500 Error\r\n");
				error(e, false);
				w.flushOutput();
				return;
			}
			int tid;
			synchronized (StandInServer.this) {
				tid = ++sessions;
			}
			w.send("HTTP/1.0 202 Accepted\r\n\r\n");
			w.sendInt(db.getTransactionIsolation());
			text(db.getCatalog());
			w.sendInt(tid);
			w.flushOutput();
			try {
				for (boolean open = true; open; w.flushOutput()) {
					int sid = w.readInt(), code = w.readInt();
					if (code == 26) continue;	// the end of a parameter set broken off by an error
					try {
						open = sid > 0 ? stmt(stmts.get(sid), code) : conn(code);
					} catch (Exception e) {
						error(e, true);
					}
				}
			} finally {
				for (Stmt s : stmts.values()) s.close();
				db.close();
			}
		}

		Map<String, String> options(String line) throws IOException {
			Map<String, String> opt = new HashMap<>();
			String path = line.split(" ")[1];
			for (String o : path.substring(path.indexOf('?') + 1).split("&")) {
				int ix = o.indexOf('=');
				if (ix < 0) continue;
				String v = URLDecoder.decode(o.substring(ix + 1), "ISO-8859-1");
				if (v.length() > 1 && (v.charAt(0) == '\'' || v.charAt(0) == '"') && v.endsWith(v.substring(0, 1)))
					v = v.substring(1, v.length() - 1);
				opt.putIfAbsent(o.substring(0, ix), v);
			}
			return opt;
		}

		/** Answers an error, after its status unless an HTTP status line went first. */
		void error(Exception e, boolean status) throws IOException {
			SQLException s = e instanceof SQLException ? (SQLException) e : null;
			if (status) w.sendInt(500);
			text(e.getMessage() == null ? e.toString() : e.getMessage());
			text(s == null ? "S1000" : s.getSQLState());
			w.sendInt(s == null ? 0 : s.getErrorCode());
		}

		void text(String s) throws IOException {
			w.sendArray(s == null ? null : s.getBytes(charset));
		}

		String readText() throws IOException {
			byte[] b = w.readArray();
			return b == null ? null : new String(b, charset);
		}

		void warnings(SQLWarning first) throws IOException {
			List<SQLWarning> l = new ArrayList<>();
			for (SQLWarning x = first; x != null; x = x.getNextWarning()) l.add(x);
			w.sendInt(200);
			w.sendInt(l.size());
			for (SQLWarning x : l) {
				text(x.getMessage());
				text(x.getSQLState());
				w.sendInt(x.getErrorCode());
			}
		}

		/** Handles a connection request; false once the connection is closed. */
		boolean conn(int code) throws Exception {
			int n;
			String s;
			switch (code) {
			case 1:
				int type = w.readInt(), conc = w.readInt();
				Stmt st = new Stmt(++nextSid, type, conc);
				stmts.put(st.sid, st);
				w.sendInt(200);
				w.sendInt(st.sid);
				return true;
			case 2:
				w.sendInt(0);
				return false;
			case 5:
				warnings(db.getWarnings());
				db.clearWarnings();
				return true;
			case 177:
				n = w.readInt();
				db.setAutoCommit(n == 0);
				break;
			case 180:
				n = w.readInt();
				db.setReadOnly(n == 0);
				break;
			case 181:
				n = w.readInt();
				db.setTransactionIsolation(n);
				break;
			case 152:
				s = readText();
				db.setCatalog(s);
				break;
			case 179:
				db.commit();
				break;
			case 178:
				db.rollback();
				break;
			case 162:
				s = readText();
				w.sendInt(200);
				text(db.nativeSQL(s));
				return true;
			case 0x60 | 22:
				DatabaseMetaData md = db.getMetaData();
				w.sendInt(200);
				w.sendInt(SUPP.length);
				for (String[] word : SUPP) {
					int bits = 0;
					for (int b = 0; b < word.length; b++)
						if (word[b] != null && (Boolean) DatabaseMetaData.class.getMethod(word[b]).invoke(md))
							bits |= 1 << b;
					w.send(bits, 4);
				}
				return true;
			case 0x60 | 23:
				md = db.getMetaData();
				int[] limt = new int[25];
				for (int level = 1; level <= 8; level <<= 1)
					if (md.supportsTransactionIsolationLevel(level)) limt[0] |= level;
				limt[1] = md.getDefaultTransactionIsolation();
				for (int i = 0; i < LIMT.length; i++)
					limt[i + 2] = (Integer) DatabaseMetaData.class.getMethod(LIMT[i]).invoke(md);
				int[] types = {ResultSet.TYPE_FORWARD_ONLY, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.TYPE_SCROLL_INSENSITIVE};
				int[] bits = {0x01, 0x02, 0x10};
				for (int i = 0; i < 3; i++)
					if (md.supportsResultSetType(types[i])) limt[22] |= bits[i];
				int scroll = ResultSet.TYPE_SCROLL_INSENSITIVE;
				if (md.supportsResultSetConcurrency(scroll, ResultSet.CONCUR_READ_ONLY)) limt[23] |= 0x01;
				if (md.supportsResultSetConcurrency(scroll, ResultSet.CONCUR_UPDATABLE)) limt[23] |= 0x02;
				limt[24] = (md.insertsAreDetected(scroll) ? 1 : 0) | (md.deletesAreDetected(scroll) ? 2 : 0)
					| (md.updatesAreDetected(scroll) ? 4 : 0);
				w.sendInt(200);
				w.sendInt(limt.length);
				for (int l : limt) w.send(l, 4);
				return true;
			case 0x60 | 24:
				md = db.getMetaData();
				w.sendInt(200);
				w.sendInt(MISC.length);
				for (String m : MISC) text((String) DatabaseMetaData.class.getMethod(m).invoke(md));
				return true;
			case 0x60 | 25:
				int from = jdbc(w.readInt()), to = jdbc(w.readInt());
				w.sendInt(db.getMetaData().supportsConvert(from, to) ? 404 : 0);
				return true;
			default:
				if (code >= (0x60 | 17) && code <= (0x60 | 21)) {
					w.sendInt(200);
					text((String) DatabaseMetaData.class.getMethod(INFO[code - (0x60 | 17)]).invoke(db.getMetaData()));
					return true;
				}
				throw new SQLException("Unknown request " + code, "S1000");
			}
			w.sendInt(0);
			return true;
		}

		/** Handles a statement request. */
		boolean stmt(Stmt st, int code) throws Exception {
			if (st == null) throw new SQLException("Invalid statement", "S1000");
			switch (code) {
			case 0:
				break;
			case 2:
				st.close();
				stmts.remove(st.sid);
				w.sendInt(0);
				break;
			case 4:
				int mode = w.readInt(), cache = w.readInt();
				String sql = readText();
				st.cached = cache > 0;
				st.closeCursor();
				if (mode == 1) {
					st.ps = db.prepareCall(sql, st.type, st.conc);
					w.sendInt(0);
				} else {
					if (st.st == null) st.st = db.createStatement(st.type, st.conc);
					st.result(st.st.execute(sql) ? st.st.getResultSet() : null, st.st.getUpdateCount());
				}
				break;
			case 5:
				Statement s = st.ps != null ? st.ps : st.st;
				warnings(s == null ? null : s.getWarnings());
				if (s != null) s.clearWarnings();
				break;
			case 6:
				st.describeMore();
				break;
			case 154:
				st.parameters();
				break;
			case 17:
				int i = w.readInt();
				w.sendInt(200);
				w.sendArray(st.value(st.ps.getObject(i)));
				break;
			case 147:
				st.ps.clearParameters();
				w.sendInt(0);
				break;
			case 35:
				w.sendInt(200);
				text("SQL_CUR" + st.sid);
				break;
			case 0x40 | 3:
			case 0x40 | 4:
				st.fetch(code == (0x40 | 3), w.readInt());
				break;
			case 69:
				st.fill(w.readInt());
				break;
			case 65:
				int k = w.readInt();
				st.move(st.pos + (long) k, st.count());
				break;
			case 66:
				st.longValue(w.readInt());
				break;
			default:
				if ((code & 0xf0) == 0x30) {
					st.run(new ArrayList<>(), code & 0x0f);
				} else if (code >= 0x60 && code <= (0x60 | 16)) {
					st.catalog(code & 0x1f);
				} else {
					throw new SQLException("Unknown request " + code, "S1000");
				}
			}
			return true;
		}

		/** A statement on the database and the cursor of its last result. */
		class Stmt {
			final int sid, type, conc;
			boolean cached, outs;
			Statement st;
			CallableStatement ps;
			ResultSet rs;
			int cols, pos, dataType;
			/** Long values held back until the client asks for them. */
			boolean[] held;

			Stmt(int sid, int type, int conc) {
				this.sid = sid;
				this.type = type;
				this.conc = conc;
			}

			void closeCursor() throws SQLException {
				if (rs != null) rs.close();
				rs = null;
			}

			void close() throws SQLException {
				closeCursor();
				if (st != null) st.close();
				if (ps != null) ps.close();
			}

			/** Answers a result: an update count, or a result set that becomes the cursor. */
			void result(ResultSet r, int count) throws Exception {
				if (r == null) {
					w.sendInt(204);
					w.sendInt(count);
				} else describe(r, true, 204);
			}

			/** Sends the status once the description is whole, so a failure answers only its error. */
			void describe(ResultSet r, boolean defer, int status) throws Exception {
				ResultSetMetaData md = r.getMetaData();
				int n = md.getColumnCount();
				int[] t = new int[n + 1];
				boolean[] h = new boolean[n + 1];
				Object[][] d = new Object[n + 1][];
				dataType = 0;
				for (int i = 1; i <= n; i++) {
					t[i] = odbc(md.getColumnType(i));
					h[i] = defer && !cached && (t[i] == Types.LONGVARCHAR || t[i] == Types.LONGVARBINARY);
					d[i] = new Object[] {h[i] ? -1 : md.getScale(i), md.getPrecision(i), md.isNullable(i), md.getColumnLabel(i)};
					if (!defer && md.getColumnLabel(i).equals("DATA_TYPE")) dataType = i;
				}
				rs = r;
				pos = 0;
				cols = n;
				held = h;
				w.sendInt(status);
				w.sendInt(-cols);
				for (int i = 1; i <= cols; i++) {
					w.sendInt(t[i]);
					w.sendInt((Integer) d[i][0]);
					w.sendInt((Integer) d[i][1]);
					w.sendInt((Integer) d[i][2]);
					text((String) d[i][3]);
				}
			}

			void describeMore() throws Exception {
				ResultSetMetaData md = rs.getMetaData();
				w.sendInt(200);
				for (int i = 1; i <= cols; i++) {
					int flags = (md.isAutoIncrement(i) ? 1 : 0) | (md.isCaseSensitive(i) ? 2 : 0)
						| (md.isCurrency(i) ? 4 : 0) | (md.isSigned(i) ? 8 : 0)
						| (md.isReadOnly(i) ? 0 : md.isDefinitelyWritable(i) ? 1 << 4 : 2 << 4)
						| (md.isSearchable(i) ? 3 << 6 : 0);
					w.sendInt(flags);
					w.sendInt(md.getColumnDisplaySize(i));
					text(md.getColumnLabel(i));
					text(md.getTableName(i));
					text(md.getSchemaName(i));
					text(md.getCatalogName(i));
					text(md.getColumnTypeName(i));
				}
			}

			/** The wire form of a value. */
			byte[] value(Object o) throws Exception {
				if (o == null) return null;
				if (o instanceof byte[]) return (byte[]) o;
				if (o instanceof Blob) return ((Blob) o).getBytes(1, (int) ((Blob) o).length());
				if (o instanceof Clob) o = ((Clob) o).getSubString(1, (int) ((Clob) o).length());
				else if (o instanceof Boolean) o = (Boolean) o ? "1" : "0";
				else if (o instanceof BigDecimal) o = ((BigDecimal) o).toPlainString();
				return o.toString().getBytes(charset);
			}

			void values() throws Exception {
				for (int i = 1; i <= cols; i++) {
					Object o = held[i] ? null : rs.getObject(i);
					if (i == dataType && o instanceof Number) o = odbc(((Number) o).intValue());
					w.sendArray(value(o));
				}
			}

			boolean scroll() throws SQLException {
				return rs.getType() != ResultSet.TYPE_FORWARD_ONLY;
			}

			int count() throws SQLException {
				if (!scroll()) return Integer.MAX_VALUE;
				rs.last();
				int c = rs.getRow();
				if (pos < 1) rs.beforeFirst();
				else if (pos > c) rs.afterLast();
				else rs.absolute(pos);
				return c;
			}

			/** Puts the cursor on row t, or before the first or after the last; true on a row. */
			boolean move(long t, int count) throws SQLException {
				if (!scroll()) {
					for (; pos < t; pos++)
						if (!rs.next()) return false;
					return t == pos;
				}
				if (t < 1) {
					rs.beforeFirst();
					pos = 0;
				} else if (t > count) {
					rs.afterLast();
					pos = count + 1;
				} else {
					rs.absolute(pos = (int) t);
					return true;
				}
				return false;
			}

			void fetch(boolean absolute, int n) throws Exception {
				int count = count();
				boolean scroll = scroll();
				long t = !absolute ? (n == Integer.MIN_VALUE ? (long) count + 1 : pos + (long) n)
					: n == Integer.MIN_VALUE ? count + 1 : n < 0 ? count + 1L + n : n;
				if (!scroll && absolute) throw new SQLException("ResultSet is forward only", "S1106");
				boolean row = (scroll || n > 0) && move(t, count);
				int status = 0;
				try {
					// an updatable cursor shows the row as it is now: a relative move of 0 is a
					// refresh, which a row cache sends as a move back over the rows it read ahead
					if (row && conc == ResultSet.CONCUR_UPDATABLE) rs.refreshRow();
				} catch (SQLException e) {
					status = 1;	// deleted
				}
				w.sendInt(200);
				if (!row) {
					w.sendInt(0);
					return;
				}
				w.sendInt(-(cols + (scroll ? 2 : absolute ? 1 : 0)));
				if (absolute || scroll) w.sendInt(pos);
				if (scroll) w.sendInt(status);
				values();
			}

			void fill(int n) throws Exception {
				int count = count(), step = n < 0 ? -1 : 1;
				boolean scroll = scroll();
				w.sendInt(200);
				for (int c = 0; c < Math.abs(n); c++) {
					if (!move(pos + step, count)) {
						w.sendInt(-1);
						return;
					}
					w.sendInt(cols + (scroll ? 1 : 0));
					if (scroll) w.sendInt(0);
					values();
				}
			}

			void longValue(int col) throws Exception {
				byte[] v = value(rs.getObject(Math.abs(col)));
				w.sendInt(200);
				if (col < 0) {
					w.sendInt(v == null ? 0 : v.length);
				} else if (v == null) {
					w.sendInt(0);
				} else {
					w.sendInt(-1);
					w.sendArray(v);
				}
			}

			void catalog(int fun) throws Exception {
				String[] p = new String[w.readInt()];
				for (int i = 0; i < p.length; i++) p[i] = readText();
				DatabaseMetaData md = db.getMetaData();
				ResultSet r;
				switch (fun) {
				case 0: r = md.getCatalogs(); break;
				case 1: r = md.getSchemas(); break;
				case 2: r = md.getTableTypes(); break;
				case 3: r = md.getTypeInfo(); break;
				case 4: r = md.getBestRowIdentifier(p[0], p[1], p[2], Integer.parseInt(p[3]), p[4].equals("1")); break;
				case 5: r = md.getColumnPrivileges(p[0], p[1], p[2], p[3]); break;
				case 6: r = md.getColumns(p[0], p[1], p[2], p[3]); break;
				case 7: r = md.getCrossReference(p[0], p[1], p[2], p[3], p[4], p[5]); break;
				case 8: r = md.getExportedKeys(p[0], p[1], p[2]); break;
				case 9: r = md.getImportedKeys(p[0], p[1], p[2]); break;
				case 10: r = md.getIndexInfo(p[0], p[1], p[2], p[3].equals("1"), p[4].equals("1")); break;
				case 11: r = md.getPrimaryKeys(p[0], p[1], p[2]); break;
				case 12: r = md.getProcedureColumns(p[0], p[1], p[2], p[3]); break;
				case 13: r = md.getProcedures(p[0], p[1], p[2]); break;
				case 14: r = md.getTablePrivileges(p[0], p[1], p[2]); break;
				case 15:
					String[] types = p[3] == null ? null : p[3].isEmpty() ? new String[0] : p[3].replace("'", "").split(",");
					r = md.getTables(p[0], p[1], p[2], types);
					break;
				default: r = md.getVersionColumns(p[0], p[1], p[2]); break;
				}
				closeCursor();
				describe(r, false, 200);
			}

			/** Reads a parameter set and runs each of its rows as its end arrives. */
			void parameters() throws Exception {
				List<Object[]> row = new ArrayList<>();
				boolean failed = false;
				for (;;) {
					w.readInt();
					int code = w.readInt();
					if (code == 26) return;
					if ((code & 0xf0) == 0x30) {
						boolean streams = row.stream().anyMatch(x -> x[4] == Boolean.FALSE);
						if (failed && streams) return;
						if (!failed) {
							int end = run(row, code & 0x0f);
							w.flushOutput();
							if (end < 0 && streams) return;
							failed = end < 0;
							if (end > 0) return;
						}
						row.clear();
						continue;
					}
					int i = w.readInt(), t = w.readInt(), more = i < 0 || code == 145 ? w.readInt() : 0;
					boolean has = code != 145 && (w.peek() & 0xf0) == Socket.OCTET_STRING;
					row.add(new Object[] {code, Math.abs(i), t, i < 0 ? more : null, code == 145 ? null : has, has ? w.readArray() : null});
				}
			}

			/**
			 * Runs one row of parameters and answers it.
			 * @return 0, 1 when the end of the set came with a stream, -1 after an error.
			 */
			int run(List<Object[]> row, int p) throws Exception {
				int end = 0;
				try {
					if (p == 8) rs.moveToInsertRow();
					for (Object[] x : row) {
						int kind = (Integer) x[0], i = (Integer) x[1], t = (Integer) x[2];
						if (kind == 145) {
							outs = true;
							ps.registerOutParameter(i, jdbc(t));
							continue;
						}
						byte[] v = (byte[]) x[5];
						if (x[4] == Boolean.FALSE) {
							ByteArrayOutputStream b = new ByteArrayOutputStream();
							w.sendInt(200);
							w.sendInt(i);
							w.flushOutput();
							for (int more = 1; more != 0; ) {
								w.readInt();
								if (w.readInt() == 26) {
									end = 1;
									continue;
								}
								more = w.readInt();
								b.write(w.readArray());
								if (more != 0) {
									w.sendInt(0);
									w.flushOutput();
								}
							}
							v = b.toByteArray();
						}
						Object o = java(t, v);
						if (o instanceof BigDecimal && x[3] != null && (Integer) x[3] >= 0)
							o = ((BigDecimal) o).setScale((Integer) x[3], BigDecimal.ROUND_HALF_UP);
						if (kind == 146) {
							if (o == null) rs.updateNull(i);
							else rs.updateObject(i, o);
						} else if (o == null) {
							ps.setNull(i, jdbc(t));
						} else {
							ps.setObject(i, o);
						}
					}
					switch (p) {
					case 0:
						closeCursor();
						boolean query = ps.execute();
						// a call with out parameters answers them, not its result
						result(query && !outs ? ps.getResultSet() : null, Math.max(ps.getUpdateCount(), 0));
						return end;
					case 6: rs.updateRow(); break;
					case 7: rs.deleteRow(); break;
					case 8: rs.insertRow(); rs.moveToCurrentRow(); break;
					}
					w.sendInt(204);
					w.sendInt(1);
					return end;
				} catch (Exception e) {
					// a failed update leaves its values out of the row's next one
					if (p == 6) rs.cancelRowUpdates();
					error(e, true);
					return -1;
				}
			}

			/** The database value of a parameter sent as bytes of type t. */
			Object java(int t, byte[] v) throws Exception {
				if (v == null || binary(t)) return v;
				String s = new String(v, charset);
				switch (t) {
				case Types.BIT: return s.equals("1") || s.equalsIgnoreCase("true");
				case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return Integer.valueOf(s);
				case Types.BIGINT: return Long.valueOf(s);
				case Types.REAL: return Float.valueOf(s);
				case Types.FLOAT: case Types.DOUBLE: return Double.valueOf(s);
				case Types.NUMERIC: case Types.DECIMAL: return new BigDecimal(s);
				case 9: return java.sql.Date.valueOf(s);
				case 10: return java.sql.Time.valueOf(s);
				case 11: return java.sql.Timestamp.valueOf(s);
				default: return s;
				}
			}
		}
	}
}
