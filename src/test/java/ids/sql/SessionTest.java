/*
 * Exercises connection-level behaviour: commit and rollback as seen from a second connection,
 * read-only and isolation settings, the catalog, escape translation and closing. It then compares
 * the driver's DatabaseMetaData with an H2 connection opened directly on the same in-memory
 * database, by reflection for simple methods and row by row for catalog queries. Finally, it
 * round-trips non-Latin text, first with the charSet property and then with the driver-wide
 * encoder.
 */
package ids.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Transactions and session, database metadata, character encoding. */
class SessionTest {

	/**
	 * Counts the rows of t as the given connection sees them, so a second connection shows only
	 * what another has committed.
	 */
	static int count(Connection c) throws Exception {
		ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM t");
		rs.next();
		return rs.getInt(1);
	}

	@Test
	void transactionsAndSession() throws Exception {
		String url = StandIn.url("");
		try (Connection c = StandIn.connect(url); Connection other = StandIn.connect(url)) {
			// Created while auto-commit is still on, so the table exists for other before the
			// transaction starts.
			c.createStatement().executeUpdate("CREATE TABLE t (id INT)");
			c.setAutoCommit(false);
			assertFalse(c.getAutoCommit());
			c.createStatement().executeUpdate("INSERT INTO t VALUES (1)");
			// The uncommitted insert is not visible to the other connection.
			assertEquals(0, count(other));
			c.commit();
			assertEquals(1, count(other));
			c.createStatement().executeUpdate("INSERT INTO t VALUES (2)");
			// Discards row 2, leaving the one committed row.
			c.rollback();
			assertEquals(1, count(c));
			c.setAutoCommit(true);
			assertTrue(c.getAutoCommit());

			c.setReadOnly(true);
			assertTrue(c.isReadOnly());
			c.setReadOnly(false);
			assertFalse(c.isReadOnly());
			for (int level : new int[] {Connection.TRANSACTION_READ_UNCOMMITTED, Connection.TRANSACTION_READ_COMMITTED,
					Connection.TRANSACTION_REPEATABLE_READ, Connection.TRANSACTION_SERIALIZABLE}) {
				c.setTransactionIsolation(level);
				assertEquals(level, c.getTransactionIsolation());
			}
			// 3 is not one of the JDBC levels 1, 2, 4 and 8. The failed call must leave the
			// SERIALIZABLE level set by the loop in place.
			assertThrows(SQLException.class, () -> c.setTransactionIsolation(3));
			assertEquals(Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation());

			String catalog = c.getCatalog();
			// The catalog is the dsn in upper case: a URL ending in dsn=db3 gives DB3.
			assertEquals(url.substring(url.indexOf("dsn=") + 4).toUpperCase(), catalog);
			c.setCatalog(catalog);
			assertEquals(catalog, c.getCatalog());
			// The escape is blanked, not removed: "{fn " becomes four spaces and "}" one space, so
			// the text keeps its length.
			assertEquals("SELECT     UCASE('a') ", c.nativeSQL("SELECT {fn UCASE('a')}"));
			c.clearWarnings();
			assertNull(c.getWarnings());
			Statement s = c.createStatement();
			ResultSet rs = s.executeQuery("SELECT id FROM t");
			assertNull(s.getWarnings());
			s.clearWarnings();
			// Cursor names are SQL_CUR followed by the statement's sid.
			assertEquals("SQL_CUR" + ((IDSStatement) s).sid, rs.getCursorName());
			s.close();
			assertTrue(((IDSStatement) s).closed);
			// The try block closes c a second time on exit.
			c.close();
			assertTrue(c.isClosed());
			assertThrows(SQLException.class, c::createStatement);
		}
	}

	/**
	 * Rows of a result set as text, one list a row. A DATA_TYPE that the wire's ODBC 2 types
	 * can't hold (BOOLEAN, CLOB, ...) is left out.
	 */
	static List<List<String>> rows(ResultSet rs) throws Exception {
		List<List<String>> l = new ArrayList<>();
		int n = rs.getMetaData().getColumnCount();
		while (rs.next()) {
			List<String> r = new ArrayList<>();
			for (int i = 1; i <= n; i++) {
				Object o = rs.getObject(i);
				// Keeps values from BIT (-7) to VARCHAR (12) and from DATE (91) to TIMESTAMP (93).
				// BOOLEAN (16), for example, falls outside and prints as a dash. Non-numbers, null
				// included, always pass.
				boolean odbc2 = !(o instanceof Number) || ((Number) o).intValue() >= Types.BIT
						&& ((Number) o).intValue() <= Types.VARCHAR || ((Number) o).intValue() >= Types.DATE
						&& ((Number) o).intValue() <= Types.TIMESTAMP;
				// The check applies only in the DATA_TYPE column. Everywhere else the value is
				// kept as String.valueOf text, so null becomes "null".
				r.add(rs.getMetaData().getColumnName(i).equals("DATA_TYPE") && !odbc2 ? "-" : String.valueOf(o));
			}
			l.add(r);
		}
		return l;
	}

	/**
	 * Lets one metadata call run on both the driver's and H2's DatabaseMetaData.
	 */
	interface Query {
		ResultSet on(DatabaseMetaData md) throws Exception;
	}

	@Test
	void metadataAnswersWhatTheDatabaseSays() throws Exception {
		String url = StandIn.url("");
		try (Connection c = StandIn.connect(url)) {
			// The DATE and BOOLEAN columns give one type inside the ODBC 2 range and one outside
			// it, for rows() to handle.
			c.createStatement().executeUpdate("CREATE TABLE parent (id INT PRIMARY KEY, d DATE, b BOOLEAN)");
			c.createStatement().executeUpdate("CREATE TABLE child (id INT PRIMARY KEY, p INT REFERENCES parent(id))");
			c.createStatement().executeUpdate("CREATE VIEW v AS SELECT id FROM parent");
			String dsn = url.substring(url.indexOf("dsn=") + 4);
			// Opens H2 directly on the in-memory database named after the dsn. The comparisons
			// below expect it to see the tables just created through the driver.
			Connection h2 = DriverManager.getConnection("jdbc:h2:mem:" + dsn + ";DB_CLOSE_DELAY=-1", "sa", "pw");
			DatabaseMetaData ours = c.getMetaData(), theirs = h2.getMetaData();
			// The connection and its metadata object share one supp instance.
			assertSame(((IDSConnection) c).supp, ((IDSDBMetaData) c.getMetaData()).supp);
			// threads that ask a new connection at once all get whole answers
			for (int k = 0; k < 20; k++) {
				try (Connection n = StandIn.connect(url)) {
					Thread[] ts = new Thread[4];
					int[] got = new int[ts.length];
					for (int i = 0; i < ts.length; i++) {
						int j = i;
						(ts[i] = new Thread(() -> {
							// -1 marks a thread whose call threw, which fails the equality check
							// below.
							try { got[j] = n.getMetaData().getMaxColumnNameLength(); } catch (Exception e) { got[j] = -1; }
						})).start();
					}
					for (Thread t : ts) t.join();
					for (int g : got) assertEquals(ours.getMaxColumnNameLength(), g);
				}
			}

			// These methods are left out of the reflective loop. The function lists and keywords
			// among them are compared one by one below, and the rest are not checked against H2.
			List<String> fixed = Arrays.asList("supportsANSI92EntryLevelSQL", "supportsANSI92FullSQL",
					"supportsANSI92IntermediateSQL", "supportsBatchUpdates", "getDriverName", "getDriverVersion",
					"getDriverMajorVersion", "getDriverMinorVersion", "getURL", "getNumericFunctions", "getSQLKeywords",
					"getStringFunctions", "getSystemFunctions", "getTimeDateFunctions");
			int compared = 0;
			for (Method m : DatabaseMetaData.class.getMethods()) {
				Class<?> r = m.getReturnType();
				// Besides no-argument methods, only the one-int methods for isolation levels and
				// result set types are taken.
				boolean ints = m.getParameterCount() == 1 && m.getParameterTypes()[0] == int.class
						&& (m.getName().startsWith("supportsTransactionIsolation") || m.getName().startsWith("supportsResultSetType"));
				if (!(m.getParameterCount() == 0 || ints) || fixed.contains(m.getName())
						|| !(r == boolean.class || r == int.class || r == String.class)) continue;
				Object want;
				try {
					Method ourMethod = IDSDBMetaData.class.getMethod(m.getName(), m.getParameterTypes());
					// Methods that IDSDBMetaData inherits rather than declares are skipped.
					if (ourMethod.getDeclaringClass() != IDSDBMetaData.class) continue;
					// 1, 2, 4 and 8 are isolation levels, and 1003 to 1005 are result set types.
					// The check below pairs each with its own method: for supportsResultSetType,
					// arg 4 is skipped and 1004 is tried.
					for (int arg : ints ? new int[] {1, 2, 4, 8, 1003, 1004, 1005} : new int[] {0}) {
						Object[] args = ints ? new Object[] {arg} : new Object[0];
						if (ints && (arg > 8) != m.getName().startsWith("supportsResultSetType")) continue;
						want = m.invoke(theirs, args);
						assertEquals(want, ourMethod.invoke(ours, args), m.getName());
						compared++;
					}
				} catch (java.lang.reflect.InvocationTargetException e) {
					assertTrue(e.getCause() instanceof java.sql.SQLFeatureNotSupportedException, m.getName());
				}
			}
			// Guards against the filters above letting almost nothing through.
			assertTrue(compared > 100, "compared " + compared);
			// 1004 is TYPE_SCROLL_INSENSITIVE and 1008 is CONCUR_UPDATABLE.
			assertEquals(theirs.supportsResultSetConcurrency(1004, 1008), ours.supportsResultSetConcurrency(1004, 1008));
			assertEquals(theirs.updatesAreDetected(1004), ours.updatesAreDetected(1004));
			assertEquals(theirs.getNumericFunctions(), ours.getNumericFunctions());
			assertEquals(theirs.getStringFunctions(), ours.getStringFunctions());
			assertEquals(theirs.getSystemFunctions(), ours.getSystemFunctions());
			assertEquals(theirs.getTimeDateFunctions(), ours.getTimeDateFunctions());
			assertEquals(theirs.getSQLKeywords(), ours.getSQLKeywords());
			// INTEGER to VARCHAR must be supported outright, while DATE to VARCHAR only has to
			// match H2.
			assertTrue(ours.supportsConvert(Types.INTEGER, Types.VARCHAR));
			assertEquals(theirs.supportsConvert(Types.DATE, Types.VARCHAR), ours.supportsConvert(Types.DATE, Types.VARCHAR));

			Query[] queries = {
				md -> md.getCatalogs(), md -> md.getSchemas(), md -> md.getTableTypes(), md -> md.getTypeInfo(),
				md -> md.getBestRowIdentifier(null, "PUBLIC", "PARENT", DatabaseMetaData.bestRowSession, true),
				md -> md.getColumnPrivileges(null, "PUBLIC", "PARENT", "%"),
				md -> md.getColumns(null, "PUBLIC", "PARENT", "%"),
				md -> md.getCrossReference(null, "PUBLIC", "PARENT", null, "PUBLIC", "CHILD"),
				md -> md.getExportedKeys(null, "PUBLIC", "PARENT"), md -> md.getImportedKeys(null, "PUBLIC", "CHILD"),
				md -> md.getIndexInfo(null, "PUBLIC", "CHILD", false, true), md -> md.getPrimaryKeys(null, "PUBLIC", "PARENT"),
				md -> md.getProcedureColumns(null, null, "ABS", "%"), md -> md.getProcedures(null, null, "ABS"),
				md -> md.getTablePrivileges(null, "PUBLIC", "%"), md -> md.getTables(null, "PUBLIC", "%", null),
				md -> md.getTables(null, "PUBLIC", "%", new String[] {"VIEW"}), md -> md.getVersionColumns(null, "PUBLIC", "PARENT")};
			for (int i = 0; i < queries.length; i++) {
				ResultSet rs = queries[i].on(ours);
				List<List<String>> want = rows(queries[i].on(theirs)), got = rows(rs);
				// Rows are compared before the sizes, so a mismatch reports the first row that
				// differs.
				for (int k = 0; k < Math.min(want.size(), got.size()); k++) {
					// Where H2's row has a dash (a DATA_TYPE that rows() blanked), the same
					// position in the driver's row is blanked too, so it is not compared.
					int j = want.get(k).indexOf("-");
					if (j >= 0) got.get(k).set(j, "-");
					assertEquals(want.get(k), got.get(k), "query " + i);
				}
				assertEquals(want.size(), got.size(), "query " + i);
				rs.close();
			}
			ResultSet cols = ours.getColumns(null, "PUBLIC", "PARENT", "D");
			assertTrue(cols.next());
			// DATE (91) lies in the ODBC 2 range, so the driver reports it unchanged.
			assertEquals(Types.DATE, cols.getInt("DATA_TYPE"));
			// Only view v is listed under VIEW.
			assertEquals(1, rows(ours.getTables(null, "PUBLIC", "%", new String[] {"VIEW"})).size());
			h2.close();
		}
	}

	@Test
	void characterEncodingBothWays() throws Exception {
		// 12 characters, which take 26 bytes in UTF-8: 8 two-byte Greek letters, a space and 3
		// three-byte ideographs.
		String text = "Καλημέρα 日本語";
		String url = StandIn.url("");
		Properties p = new Properties();
		p.setProperty("user", "sa");
		p.setProperty("password", "pw");
		p.setProperty("charSet", "UTF-8");
		try (Connection c = DriverManager.getConnection(url, p)) {
			c.createStatement().executeUpdate("CREATE TABLE g (id INT PRIMARY KEY, s VARCHAR(40))");
			// The text is sent once inside the SQL and once as a parameter, so both paths are
			// encoded.
			c.createStatement().executeUpdate("INSERT INTO g VALUES (1, '" + text + "')");
			PreparedStatement ps = c.prepareStatement("INSERT INTO g VALUES (2, ?)");
			ps.setString(1, text);
			ps.executeUpdate();
			ResultSet rs = c.createStatement().executeQuery("SELECT s, LENGTH(s) FROM g WHERE s = '" + text + "' ORDER BY id");
			assertTrue(rs.next());
			assertEquals(text, rs.getString(1));
			// LENGTH counts characters, so 12 shows the text was not stored as its 26 bytes.
			assertEquals(text.length(), rs.getInt(2));
			assertTrue(rs.next());
			assertEquals(text, rs.getString(1));
			rs = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)
					.executeQuery("SELECT id, s FROM g WHERE id = 1");
			assertTrue(rs.next());
			// The updatable result set writes back through the same encoding.
			rs.updateString(2, text + "!");
			rs.updateRow();
			rs = c.createStatement().executeQuery("SELECT s FROM g WHERE id = 1");
			assertTrue(rs.next());
			assertEquals(text + "!", rs.getString(1));
		}
		// Sets a driver-wide encoder, so a connection without the charSet property also reads
		// UTF-8. The finally block resets it to null.
		IDSDriver.setCharacterEncoder("UTF-8");
		try (Connection c = StandIn.connect(url)) {
			ResultSet rs = c.createStatement().executeQuery("SELECT s FROM g WHERE s = '" + text + "' AND id = 2");
			assertTrue(rs.next());
			assertEquals(text, rs.getString(1));
		} finally {
			IDSDriver.setCharacterEncoder(null);
		}
		p.setProperty("charSet", "no-such-charset");
		// An unknown charset name fails at connect time.
		assertThrows(SQLException.class, () -> DriverManager.getConnection(url, p));
	}
}
