/*
 * Tests IDS prepared and callable statements against a database reached through StandIn. It covers
 * every setter and getter with null and calendar variants, batches, and character and byte streams
 * longer than LONG. It checks that failed runs and failing sources store nothing. It also checks
 * out parameters read through every getter. text and bytes produce fixed content, so values read
 * back can be compared in full.
 */
package ids.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/** Prepared statements, streams, callable statements. */
class PreparedTest {
	/**
	 * The name of batchesAndStreamsLongerThanABlock says this size spans more than a block.
	 */
	static final int LONG = 150000;

	static String text(int n) {
		StringBuilder b = new StringBuilder(n);
		// The letters cycle a to z; text(28) is the alphabet followed by "ab".
		for (int i = 0; i < n; i++) b.append((char) ('a' + i % 26));
		return b.toString();
	}

	static byte[] bytes(int n) {
		byte[] b = new byte[n];
		// Values wrap modulo 256, so every byte value appears; for example, i = 37 gives 259,
		// stored as 3.
		for (int i = 0; i < n; i++) b[i] = (byte) (i * 7);
		return b;
	}

	/** Compares long texts without printing them. */
	static void same(String expected, String actual) {
		// The message supplier is built only on failure and shows the lengths and the first 40
		// characters.
		assertTrue(expected.equals(actual), () -> "length " + expected.length() + " but was "
				+ (actual == null ? "null" : actual.length() + ": " + actual.substring(0, Math.min(40, actual.length()))));
	}

	static byte[] readAll(InputStream in) throws Exception {
		return in.readAllBytes();
	}

	@Test
	void everySetterReachesTheDatabase() throws Exception {
		try (Connection c = StandIn.connect(StandIn.url(""))) {
			c.createStatement().executeUpdate("CREATE TABLE p (s VARCHAR(20), i INT, l BIGINT, sh SMALLINT, "
					+ "b TINYINT, d DOUBLE, f REAL, n DECIMAL(10,3), ok BOOLEAN, dt DATE, tm TIME, ts TIMESTAMP, "
					+ "bin VARBINARY(10), o VARCHAR(20), o2 DECIMAL(10,2))");
			PreparedStatement ps = c.prepareStatement("INSERT INTO p VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			ps.setString(1, "str");
			ps.setInt(2, -5);
			// 1L << 40 lies outside int range, so this proves the long path.
			ps.setLong(3, 1L << 40);
			ps.setShort(4, (short) 300);
			ps.setByte(5, (byte) -7);
			ps.setDouble(6, 2.25);
			ps.setFloat(7, 1.5f);
			ps.setBigDecimal(8, new BigDecimal("3.125"));
			ps.setBoolean(9, true);
			ps.setDate(10, Date.valueOf("2024-05-06"));
			ps.setTime(11, Time.valueOf("07:08:09"));
			ps.setTimestamp(12, Timestamp.valueOf("2024-05-06 07:08:09.25"));
			ps.setBytes(13, new byte[] {1, 2, (byte) 255});
			ps.setObject(14, Integer.valueOf(77));
			// Scale 2 with the statement's default ROUND_HALF_UP turns 1.235 into 1.24, as checked
			// below.
			ps.setObject(15, new BigDecimal("1.235"), Types.DECIMAL, 2);
			assertEquals(1, ps.executeUpdate());
			ps.setString(1, null);
			ps.setNull(2, Types.INTEGER);
			ps.setObject(14, "9", Types.VARCHAR);
			Calendar plus2 = Calendar.getInstance(TimeZone.getTimeZone("GMT+2"));
			// a calendar gives the values as they read in its zone, whatever the default zone
			Timestamp at = Timestamp.from(Instant.parse("2024-05-06T05:08:09.25Z"));
			// In GMT+2, 22:00Z on May 5 is midnight on May 6, and 05:08:09Z is 07:08:09. So the
			// second row stores the same date, time and timestamp as the first.
			ps.setDate(10, new Date(Instant.parse("2024-05-05T22:00:00Z").toEpochMilli()), plus2);
			ps.setTime(11, new Time(Instant.parse("1970-01-01T05:08:09Z").toEpochMilli()), plus2);
			ps.setTimestamp(12, at, plus2);
			// An INSERT gives a count, so execute returns false.
			assertFalse(ps.execute());
			assertEquals(1, ps.getUpdateCount());

			// NULLS LAST puts the -5 row first and the row with a null i second.
			PreparedStatement q = c.prepareStatement("SELECT * FROM p WHERE i = ? OR i IS NULL ORDER BY i NULLS LAST");
			q.setInt(1, -5);
			ResultSet rs = q.executeQuery();
			assertTrue(rs.next());
			assertEquals("str", rs.getString(1));
			assertEquals(-5, rs.getInt(2));
			assertEquals(1L << 40, rs.getLong(3));
			assertEquals(300, rs.getShort(4));
			assertEquals(-7, rs.getByte(5));
			assertEquals(2.25, rs.getDouble(6));
			assertEquals(1.5f, rs.getFloat(7));
			assertEquals(new BigDecimal("3.125"), rs.getBigDecimal(8));
			assertTrue(rs.getBoolean(9));
			assertEquals(Date.valueOf("2024-05-06"), rs.getDate(10));
			assertEquals(Time.valueOf("07:08:09"), rs.getTime(11));
			assertEquals(Timestamp.valueOf("2024-05-06 07:08:09.25"), rs.getTimestamp(12));
			assertArrayEquals(new byte[] {1, 2, (byte) 255}, rs.getBytes(13));
			// Binary read as text comes back as uppercase hex, two digits per byte.
			assertEquals("0102FF", rs.getString(13));
			assertEquals("77", rs.getString(14));
			assertEquals(new BigDecimal("1.24"), rs.getBigDecimal(15));
			assertTrue(rs.next());
			assertNull(rs.getString(1));
			assertTrue(rs.wasNull());
			// A null int reads as 0, and only wasNull tells it apart.
			assertEquals(0, rs.getInt(2));
			assertTrue(rs.wasNull());
			assertEquals("9", rs.getString(14));
			assertEquals(Timestamp.valueOf("2024-05-06 07:08:09.25"), rs.getTimestamp(12));
			assertEquals(Time.valueOf("07:08:09"), rs.getTime(11));
			assertEquals(Date.valueOf("2024-05-06"), rs.getDate(10));
			// Read with the same calendar, the stored wall-clock values give back the original
			// instants.
			assertEquals(at, rs.getTimestamp(12, plus2));
			assertEquals(Instant.parse("2024-05-05T22:00:00Z").toEpochMilli(), rs.getDate(10, plus2).getTime());
			// The statement's metadata must report 15 columns.
			assertEquals(5, q.getMetaData().getColumnCount() - 10);
			assertEquals(Types.DATE, q.getMetaData().getColumnType(10));

			q.clearParameters();
			q.setInt(1, 12345);
			rs = q.executeQuery();
			assertTrue(rs.next());
			// 12345 matches no id, but the row with a null i still matches, and its column 2 is a
			// null object.
			assertNull(rs.getObject(2));

			// An INSERT has no result set and a SELECT returns one, so each call throws the
			// statement's matching message. An unknown column fails when prepared.
			assertEquals(IDSStatement.ERROR_NOT_QUERY, assertThrows(SQLException.class, ps::executeQuery).getMessage());
			assertEquals(IDSStatement.ERROR_NOT_UPDATE, assertThrows(SQLException.class, q::executeUpdate).getMessage());
			assertThrows(SQLException.class, () -> c.prepareStatement("SELECT nope FROM p"));
		}
	}

	@Test
	void batchesAndStreamsLongerThanABlock() throws Exception {
		try (Connection c = StandIn.connect(StandIn.url(""))) {
			c.createStatement().executeUpdate("CREATE TABLE s (id INT PRIMARY KEY, txt CLOB, bin BLOB)");
			PreparedStatement ps = c.prepareStatement("INSERT INTO s VALUES (?, ?, ?)");
			String t = text(LONG);
			byte[] b = bytes(LONG);
			ps.setInt(1, 1);
			ps.setString(2, "a");
			ps.setBytes(3, new byte[] {1});
			ps.addBatch();
			ps.setInt(1, 2);
			ps.setAsciiStream(2, new ByteArrayInputStream(t.getBytes("US-ASCII")), LONG);
			ps.setBinaryStream(3, new ByteArrayInputStream(b), LONG);
			ps.addBatch();
			// With rows batched, a plain execute is refused.
			assertEquals("Must call executeBatch", assertThrows(SQLException.class, ps::execute).getMessage());
			ps.setInt(1, 3);
			ps.setCharacterStream(2, new StringReader(t), LONG);
			ps.setNull(3, Types.LONGVARBINARY);
			ps.addBatch();
			// Each batched row inserts one row.
			assertArrayEquals(new int[] {1, 1, 1}, ps.executeBatch());

			char[] u = new char[2 * 70000];
			// Each char becomes a byte pair with a zero high byte; in ISO-8859-1 that is 140000
			// bytes for 70000 letters.
			for (int i = 0; i < 70000; i++) u[2 * i + 1] = t.charAt(i);
			ps.setInt(1, 4);
			ps.setUnicodeStream(2, new ByteArrayInputStream(new String(u).getBytes("ISO-8859-1")), u.length);
			ps.setBytes(3, b);
			assertEquals(1, ps.executeUpdate());
			// a failed run drops its parameters as a successful one does
			ps.setInt(1, 4);
			// Id 4 already exists, so this run fails; the next run then succeeds with only
			// parameter 1 set again.
			assertThrows(SQLException.class, ps::executeUpdate);
			ps.setInt(1, 5);
			assertEquals(1, ps.executeUpdate());
			ps.setInt(1, 6);
			ps.addBatch();
			ps.setInt(1, 1);
			ps.addBatch();
			// The duplicate id 1 makes the batch fail, and the statement is still usable
			// afterwards.
			assertThrows(SQLException.class, ps::executeBatch);
			ps.setInt(1, 7);
			assertEquals(1, ps.executeUpdate());
			// a source that hands over fewer bytes than asked, an odd number at a time
			byte[] abc = "\0A\0B\0C".getBytes("ISO-8859-1");
			ps.setInt(1, 8);
			ps.setUnicodeStream(2, new ByteArrayInputStream(abc) {
				// At most 3 bytes come per read, so a two-byte character is split across reads and
				// must still arrive as one.
				public synchronized int read(byte[] d, int o, int l) { return super.read(d, o, Math.min(l, 3)); }
			}, abc.length);
			assertEquals(1, ps.executeUpdate());
			ResultSet r8 = c.createStatement().executeQuery("SELECT txt FROM s WHERE id = 8");
			assertTrue(r8.next());
			InputStream us = r8.getUnicodeStream(1);
			byte[] one = new byte[1];
			assertEquals(1, us.read(one, 0, 1));
			// The unicode stream gives two bytes per character, a zero high byte and then 'A'.
			assertEquals(1, us.read(one, 0, 1));
			assertEquals('A', one[0]);
			assertEquals("ABC", r8.getString(1));
			// a source that fails stores nothing
			ps.setInt(1, 9);
			ps.setBinaryStream(3, new InputStream() {
				int n;
				// The source breaks after 5 of the promised 20 bytes; the count of id 9 below must
				// be 0.
				public int read() throws IOException { if (n++ < 5) return 'x'; throw new IOException("source broke"); }
			}, 20);
			assertThrows(SQLException.class, ps::executeUpdate);

			for (String url : new String[] {"", "&rsc=2"}) {
				// Rows are read again with the default cache and with rsc=2, whose value the
				// statement takes as its fetch size.
				try (Connection r = StandIn.connect(url.isEmpty() ? ((IDSConnection) c).url : ((IDSConnection) c).url + url)) {
					ResultSet rs = r.createStatement().executeQuery("SELECT id, txt, bin FROM s ORDER BY id");
					assertTrue(rs.next());
					assertEquals("a", rs.getString(2));
					// Binary read as ASCII gives hex text, so byte 1 becomes "01".
					assertEquals("01", new String(readAll(rs.getAsciiStream(3))));
					assertTrue(rs.next());
					same(t, rs.getString(2));
					assertArrayEquals(b, rs.getBytes(3));
					assertTrue(rs.next());
					same(t, new String(readAll(rs.getAsciiStream(2)), "US-ASCII"));
					Reader rd = rs.getCharacterStream(2);
					char[] all = new char[LONG];
					int n = 0;
					// A Reader can return fewer chars than asked, so reading goes on until LONG
					// chars arrive or the reader ends.
					for (int k; n < LONG && (k = rd.read(all, n, LONG - n)) > 0; ) n += k;
					same(t, new String(all, 0, n));
					// Row 3 stored a null BLOB, so the stream is null and wasNull is true.
					assertNull(rs.getBinaryStream(3));
					assertTrue(rs.wasNull());
					assertTrue(rs.next());
					same(t.substring(0, 70000), rs.getString(2));
					byte[] uni = readAll(rs.getUnicodeStream(2));
					// Two bytes per character: 70000 chars give 140000 bytes, and the last byte is
					// the last char's low byte.
					assertEquals(140000, uni.length);
					assertEquals(t.charAt(69999), uni[139999]);
					assertArrayEquals(b, readAll(rs.getBinaryStream(3)));
					rs = r.createStatement().executeQuery("SELECT COUNT(*) FROM s WHERE id = 9");
					assertTrue(rs.next());
					assertEquals(0, rs.getInt(1));
				}
			}
		}
	}

	@Test
	void callableOutValues() throws Exception {
		try (Connection c = StandIn.connect(StandIn.url(""))) {
			// The escape syntax makes parameter 1 the return value and parameter 2 the input.
			CallableStatement cs = c.prepareCall("{? = call ABS(?)}");
			cs.registerOutParameter(1, Types.INTEGER);
			cs.setInt(2, -42);
			cs.execute();
			assertEquals(42, cs.getInt(1));
			assertEquals("42", cs.getString(1));
			assertEquals(42L, cs.getLong(1));
			assertEquals(42, cs.getShort(1));
			assertEquals(42, cs.getByte(1));
			assertEquals(42.0, cs.getDouble(1));
			assertEquals(42.0f, cs.getFloat(1));
			assertEquals(new BigDecimal("42"), cs.getBigDecimal(1));
			// Asking for scale 2 gives 42.00.
			assertEquals(new BigDecimal("42.00"), cs.getBigDecimal(1, 2));
			assertTrue(cs.getBoolean(1));
			assertEquals(Integer.valueOf(42), cs.getObject(1));
			assertFalse(cs.wasNull());

			cs.setNull(2, Types.INTEGER);
			// A null argument gives a null result, seen through wasNull.
			cs.execute();
			assertNull(cs.getString(1));
			assertTrue(cs.wasNull());

			CallableStatement d = c.prepareCall("{? = call CAST(? AS TIMESTAMP)}");
			d.registerOutParameter(1, Types.TIMESTAMP);
			d.setString(2, "2024-05-06 07:08:09");
			d.execute();
			assertEquals(Timestamp.valueOf("2024-05-06 07:08:09"), d.getTimestamp(1));
			assertEquals(Date.valueOf("2024-05-06"), d.getDate(1));
			assertEquals(Time.valueOf("07:08:09"), d.getTime(1));
			assertEquals(Timestamp.valueOf("2024-05-06 07:08:09"), d.getObject(1));
			Calendar plus2 = Calendar.getInstance(TimeZone.getTimeZone("GMT+2"));
			// In GMT+2, 07:08:09 local is 05:08:09Z.
			assertEquals(Timestamp.from(Instant.parse("2024-05-06T05:08:09Z")), d.getTimestamp(1, plus2));

			CallableStatement x = c.prepareCall("{? = call CAST(? AS VARBINARY(4))}");
			x.registerOutParameter(1, Types.VARBINARY);
			x.setBytes(2, new byte[] {(byte) 0xCA, (byte) 0xFE, 1});
			x.execute();
			assertArrayEquals(new byte[] {(byte) 0xCA, (byte) 0xFE, 1}, x.getBytes(1));
			// The out value read as text is uppercase hex.
			assertEquals("CAFE01", x.getString(1));
			assertArrayEquals(new byte[] {(byte) 0xCA, (byte) 0xFE, 1}, (byte[]) x.getObject(1));

			// a result the database cannot describe ends in its own error, and the session goes on
			PreparedStatement q = c.prepareStatement("CALL ABS(?)");
			q.setInt(1, 9);
			SQLException e = assertThrows(SQLException.class, q::execute);
			// The error names the unknown type, and the next query on the same connection still
			// works.
			assertTrue(e.getMessage().startsWith("Unknown data type"), e.getMessage());
			ResultSet r = c.createStatement().executeQuery("SELECT 2 + 1");
			assertTrue(r.next());
			assertEquals(3, r.getInt(1));
		}
	}
}
