/*
 * Covers the plain Statement path end to end: a table with one column of each common type, rows
 * read back through typed getters and metadata, the different execute forms, and batches that
 * include a failing command. Separate tests check that a syntax error keeps its SQLState and
 * leaves the statement usable, and how the driver handles bad URLs, closed ports, wrong passwords,
 * getPropertyInfo and a dsn given as a property.
 */
package ids.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Connect, run SQL with a Statement, read rows. */
class StatementTest {

	@Test
	void connectRunAndRead() throws Exception {
		try (Connection c = StandIn.connect(StandIn.url(""))) {
			Statement s = c.createStatement();
			assertEquals(0, s.executeUpdate("CREATE TABLE t (id INT PRIMARY KEY, name VARCHAR(20) NOT NULL, "
					+ "big BIGINT, d DOUBLE, amount DECIMAL(10,2), dt DATE, ts TIMESTAMP, ok BOOLEAN, note VARCHAR(10))"));
			assertEquals(1, s.executeUpdate("INSERT INTO t VALUES (1, 'one', 10000000000, 1.5, 12.34, DATE '2024-01-02', "
					+ "TIMESTAMP '2024-01-02 03:04:05.5', TRUE, NULL)"));
			assertEquals(1, s.executeUpdate("INSERT INTO t VALUES (2, 'two', 2, 2.5, 0.5, DATE '2024-02-03', NULL, FALSE, 'x')"));
			assertEquals(1, s.executeUpdate("INSERT INTO t VALUES (3, 'three', 3, 3.5, 1, NULL, NULL, NULL, 'y')"));
			// Rows 2 and 3 match, so big goes from 2 to 3 and from 3 to 4, as read back below.
			assertEquals(2, s.executeUpdate("UPDATE t SET big = big + 1 WHERE id > 1"));

			ResultSet rs = s.executeQuery("SELECT id, name, big, d, amount, dt, ts, ok, note FROM t ORDER BY id");
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			assertEquals("one", rs.getString("name"));
			assertEquals(10000000000L, rs.getLong(3));
			assertEquals(1.5, rs.getDouble(4));
			assertEquals(new BigDecimal("12.34"), rs.getBigDecimal(5));
			assertEquals(Date.valueOf("2024-01-02"), rs.getDate(6));
			assertEquals(Timestamp.valueOf("2024-01-02 03:04:05.5"), rs.getTimestamp(7));
			// getDate on a TIMESTAMP column gives its date part.
			assertEquals(Date.valueOf("2024-01-02"), rs.getDate(7));
			assertTrue(rs.getBoolean(8));
			assertEquals(Integer.valueOf(1), rs.getObject(1));
			assertNull(rs.getString(9));
			// wasNull reports on the last column read, here the NULL note.
			assertTrue(rs.wasNull());
			// Column lookup ignores case, since note was declared in lower case.
			assertEquals(9, rs.findColumn("NOTE"));
			assertTrue(rs.next());
			assertFalse(rs.getBoolean("ok"));
			assertEquals(3, rs.getLong("big"));
			assertTrue(rs.next());
			assertEquals(4, rs.getInt(3));
			assertFalse(rs.next());

			// Metadata stays available after next has returned false.
			ResultSetMetaData md = rs.getMetaData();
			assertEquals(9, md.getColumnCount());
			assertEquals("NAME", md.getColumnName(2));
			assertEquals(Types.DATE, md.getColumnType(6));
			assertEquals(Types.TIMESTAMP, md.getColumnType(7));
			// The type name is reported as the database spells it, not as declared.
			assertEquals("CHARACTER VARYING", md.getColumnTypeName(2));
			assertEquals(20, md.getPrecision(2));
			assertEquals(2, md.getScale(5));
			assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(2));
			assertEquals(ResultSetMetaData.columnNullable, md.isNullable(3));
			assertEquals("DT", md.getColumnLabel(6));
			assertEquals("T", md.getTableName(1));
			assertEquals(20, md.getColumnDisplaySize(2));

			// true means a result set was returned, so the update count is -1.
			assertTrue(s.execute("SELECT COUNT(*) FROM t"));
			assertEquals(-1, s.getUpdateCount());
			assertFalse(s.execute("DELETE FROM t WHERE id = 3"));
			assertEquals(1, s.getUpdateCount());

			s.addBatch("INSERT INTO t (id, name) VALUES (7, 'seven')");
			s.addBatch("UPDATE t SET note = 'b'");
			s.addBatch("DELETE FROM t WHERE id = 99");
			// Row 3 was deleted, so the UPDATE touches ids 1, 2 and 7 (3 rows), and id 99 matches
			// none.
			assertArrayEquals(new int[] {1, 3, 0}, s.executeBatch());
			s.addBatch("INSERT INTO t (id, name) VALUES (8, 'eight')");
			s.addBatch("INSERT INTO t (id, name) VALUES (7, 'again')");
			// The second insert repeats primary key 7, so the batch fails.
			assertThrows(SQLException.class, s::executeBatch);
			s.addBatch("INSERT INTO t (id, name) VALUES (9, 'nine')");
			// A one-element result shows the failed batch's commands were cleared, leaving only
			// the id 9 insert.
			assertArrayEquals(new int[] {1}, s.executeBatch());
		}
	}

	@Test
	void badSqlLeavesTheConnectionUsable() throws Exception {
		try (Connection c = StandIn.connect(StandIn.url("&mts=1"))) {
			Statement s = c.createStatement();
			SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELEC 1"));
			assertTrue(e.getMessage().contains("SELEC"), e.getMessage());
			// The error carries SQLState 42001, and its message names the bad text.
			assertEquals("42001", e.getSQLState());
			ResultSet rs = s.executeQuery("SELECT 42");
			assertTrue(rs.next());
			assertEquals(42, rs.getInt(1));
			// Each execute form rejects SQL of the other kind: a query through executeUpdate, and
			// DDL through executeQuery.
			assertThrows(SQLException.class, () -> s.executeUpdate("SELECT 1"));
			assertThrows(SQLException.class, () -> s.executeQuery("CREATE TABLE u (a INT)"));
		}
	}

	@Test
	void urlsAndProperties() throws Exception {
		SQLException e = assertThrows(SQLException.class,
				() -> DriverManager.getConnection("jdbc:ids://localhost:1/dsn=x"));
		assertEquals("Invalid connection URL", e.getMessage());
		// Binding port 0 and closing it again yields a port with nothing listening, so the connect
		// is refused.
		java.net.ServerSocket free = new java.net.ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:ids://localhost:" + port + "/conn?dsn=x"));
		String url = StandIn.url("");
		StandIn.connect(url).close();
		e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url, "sa", "wrong"));
		// 28000 is the SQLSTATE for invalid authorization.
		assertEquals("28000", e.getSQLState(), e.toString());

		IDSDriver d = (IDSDriver) DriverManager.getDriver("jdbc:ids://h:1/conn?");
		assertFalse(d.acceptsURL("jdbc:other://h"));
		DriverPropertyInfo[] info = d.getPropertyInfo("jdbc:ids://h:1/conn?", new Properties());
		// With no properties, dsn (required), user and password are reported.
		assertEquals(3, info.length);
		assertEquals("dsn", info[0].name);
		assertTrue(info[0].required);
		assertEquals("user", info[1].name);
		assertEquals("password", info[2].name);
		// With dsn and uid in the URL, only one entry remains.
		assertEquals(1, d.getPropertyInfo("jdbc:ids://h:1/conn?dsn=a&uid=b", new Properties()).length);

		Properties p = new Properties();
		p.setProperty("dsn", "props");
		p.setProperty("user", "sa");
		p.setProperty("password", "pw");
		// The dsn comes from the properties, since the URL ends at conn?.
		try (Connection c = DriverManager.getConnection("jdbc:ids://localhost:" + StandIn.server.getPort() + "/conn?", p)) {
			ResultSet rs = c.createStatement().executeQuery("SELECT CURRENT_USER");
			assertTrue(rs.next());
			// The user name comes back in upper case.
			assertEquals("SA", rs.getString(1));
		}
	}
}
