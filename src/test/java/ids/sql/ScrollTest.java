/*
 * Builds a seven-row table through one connection, then reopens the same database through the
 * returned URL with different options and drives result sets through every cursor movement. ORDER
 * BY id makes each row number equal its id, so at() only needs the row number. The updatable test
 * changes rows through a result set, reads them back from a second connection, and restores the
 * table before its next pass.
 */
package ids.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** Scrolling, the row cache, updatable result sets. */
class ScrollTest {

	/**
	 * Returns the connection's URL, so later connections that append options reach this same
	 * database.
	 */
	static String table(Connection c) throws Exception {
		Statement s = c.createStatement();
		s.executeUpdate("CREATE TABLE r (id INT PRIMARY KEY, name VARCHAR(10))");
		for (int i = 1; i <= 7; i++) s.executeUpdate("INSERT INTO r VALUES (" + i + ", 'n" + i + "')");
		return ((IDSConnection) c).url;
	}

	static ResultSet query(Connection c, int type, int conc, int direction) throws Exception {
		Statement s = c.createStatement(type, conc);
		s.setFetchDirection(direction);
		return s.executeQuery("SELECT id, name FROM r ORDER BY id");
	}

	static void at(ResultSet rs, int id) throws Exception {
		assertEquals(id, rs.getInt(1));
		assertEquals("n" + id, rs.getString(2));
	}

	@Test
	void scrollWithAndWithoutTheRowCache() throws Exception {
		String url;
		try (Connection c = StandIn.connect(StandIn.url(""))) {
			url = table(c);
		}
		// k=0 uses no option and a scroll-sensitive result set; k=1 uses rsc=3 and an insensitive
		// one; k=2 uses rsc=3, insensitive, with reverse fetch direction.
		String[] options = {"", "&rsc=3", "&rsc=3"};
		for (int k = 0; k < options.length; k++) {
			int type = k == 0 ? ResultSet.TYPE_SCROLL_SENSITIVE : ResultSet.TYPE_SCROLL_INSENSITIVE;
			try (Connection c = StandIn.connect(url + options[k])) {
				ResultSet rs = query(c, type, ResultSet.CONCUR_READ_ONLY,
						k == 2 ? ResultSet.FETCH_REVERSE : ResultSet.FETCH_FORWARD);
				assertTrue(rs.isBeforeFirst());
				assertTrue(rs.next());
				at(rs, 1);
				assertTrue(rs.isFirst());
				assertTrue(rs.next());
				at(rs, 2);
				assertEquals(2, rs.getRow());
				assertTrue(rs.absolute(5));
				at(rs, 5);
				assertEquals(5, rs.getRow());
				// From row 5, relative(-3) lands on row 2, and relative(4) then lands on row 6.
				assertTrue(rs.relative(-3));
				at(rs, 2);
				assertTrue(rs.relative(4));
				at(rs, 6);
				assertTrue(rs.relative(0));
				at(rs, 6);
				assertTrue(rs.previous());
				at(rs, 5);
				// A negative count runs from the end: -2 of 7 rows is row 6.
				assertTrue(rs.absolute(-2));
				at(rs, 6);
				assertTrue(rs.last());
				at(rs, 7);
				assertEquals(7, rs.getRow());
				assertTrue(rs.isLast());
				assertTrue(rs.first());
				at(rs, 1);
				assertTrue(rs.isFirst());
				// Row 9 is past the 7 rows, so the cursor goes after last and the call returns
				// false.
				assertFalse(rs.absolute(9));
				assertTrue(rs.isAfterLast(), "k=" + k + " row " + rs.getRow());
				assertTrue(rs.absolute(3));
				at(rs, 3);
				rs.afterLast();
				assertTrue(rs.isAfterLast());
				assertFalse(rs.next());
				assertTrue(rs.previous(), "k=" + k + " row " + rs.getRow());
				at(rs, 7);
				rs.beforeFirst();
				assertTrue(rs.isBeforeFirst());
				// absolute(0) leaves the cursor before the first row and returns false.
				assertFalse(rs.absolute(0));
				assertTrue(rs.next());
				at(rs, 1);
				assertFalse(rs.previous());
				assertTrue(rs.isBeforeFirst());
				rs.close();

				rs = query(c, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.FETCH_FORWARD);
				for (int i = 1; i <= 7; i++) {
					assertTrue(rs.next());
					at(rs, i);
				}
				assertFalse(rs.next());
				rs.close();
			}
		}
	}

	@Test
	void updatableWithAndWithoutTheRowCache() throws Exception {
		String url;
		try (Connection c = StandIn.connect(StandIn.url(""))) {
			url = table(c);
		}
		for (String option : new String[] {"", "&rsc=3"}) {
			try (Connection c = StandIn.connect(url + option); Connection other = StandIn.connect(url)) {
				ResultSet rs = query(c, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE, ResultSet.FETCH_FORWARD);
				assertTrue(rs.absolute(2));
				// option.length() is 0 or 6, so the two passes write upd0 or upd6 and insert id 10
				// or 16.
				rs.updateString(2, "upd" + option.length());
				rs.updateRow();
				assertTrue(rs.rowUpdated());
				assertTrue(rs.next());
				at(rs, 3);
				rs.updateNull("name");
				rs.updateRow();
				assertTrue(rs.absolute(4));
				rs.updateObject(2, "obj");
				// Drops the pending name change, so row 4 keeps n4 and only its id becomes 40.
				rs.cancelRowUpdates();
				rs.updateInt(1, 40);
				rs.updateRow();

				rs.moveToInsertRow();
				rs.updateInt(1, 10 + option.length());
				rs.updateString(2, "new");
				rs.insertRow();
				// Returns to the row the cursor left before the insert, which now holds id 40.
				rs.moveToCurrentRow();
				assertEquals(40, rs.getInt(1));

				assertTrue(rs.absolute(6));
				at(rs, 6);
				rs.deleteRow();
				assertTrue(rs.rowDeleted());

				assertTrue(rs.absolute(1));
				other.createStatement().executeUpdate("UPDATE r SET name = 'other' WHERE id = 1");
				rs.refreshRow();
				assertEquals("other", rs.getString(2));
				rs.updateInt(1, 2);
				// id 2 already exists under the primary key, so this update fails.
				assertThrows(SQLException.class, rs::updateRow);
				rs.cancelRowUpdates();
				rs.updateString(2, "A");
				rs.updateRow();

				ResultSet check = other.createStatement().executeQuery("SELECT id, name FROM r ORDER BY id");
				StringBuilder b = new StringBuilder();
				while (check.next()) b.append(check.getInt(1)).append('=').append(check.getString(2)).append(' ');
				assertEquals("1=A 2=upd" + option.length() + " 3=null 5=n5 7=n7 " + (10 + option.length()) + "=new 40=n4 ",
						b.toString());
				// Undoes this pass's changes, so the second pass again starts from rows 1 to 7
				// named n1 to n7.
				other.createStatement().executeUpdate("DELETE FROM r WHERE id IN (10, 16, 40)");
				other.createStatement().executeUpdate("INSERT INTO r VALUES (4, 'n4'), (6, 'n6')");
				other.createStatement().executeUpdate("UPDATE r SET name = 'n' || id");

				ResultSet fwd = query(c, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE, ResultSet.FETCH_FORWARD);
				assertTrue(fwd.next());
				fwd.updateString(2, "x");
				// A forward-only result set rejects updateRow with the driver's FORWARD_ONLY
				// message.
				SQLException e = assertThrows(SQLException.class, fwd::updateRow);
				assertEquals(IDSStatement.FORWARD_ONLY, e.getMessage());
			}
		}
	}
}
