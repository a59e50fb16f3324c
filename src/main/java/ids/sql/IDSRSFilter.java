/*
 * Result set that, on each row, replaces the text of its DATA_TYPE column with
 * IDSRSMetaData.toJDBCType of the stored int when the two differ.
 */
package ids.sql;

import java.sql.SQLException;

/*
 * Result set that maps the DATA_TYPE column to JDBC types.
 */
public class IDSRSFilter extends IDSResultSet
{
	/**
	 * Stays 0 when no DATA_TYPE column exists, which turns the mapping off.
	 */
	private int typeCol = 0;

	protected IDSRSFilter(IDSStatement s)
	throws SQLException
	{
		super(s);
		for (int i = 1; i < columns.length; i++) {
			if (getColumnName(i).equals("DATA_TYPE")) {
				typeCol = i;
				break;
			}
		}
	}

	public void close()
	throws SQLException
	{
		if (stmt != null) {
			stmt.close();
			// Nulling stmt makes a second close do nothing.
			stmt = null;
			super.close();
		}
	}

	public boolean next()
	throws SQLException
	{
		if (!super.next()) return false;
		if (typeCol > 0) {
			int i = getInt(typeCol), t;
			if ((t = IDSRSMetaData.toJDBCType(i)) != i) {
				columns[typeCol].szValue = Integer.toString(t);
			}
		}
		return true;
	}
}
