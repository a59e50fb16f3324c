/*
 * Describes the columns of one result set for JDBC callers. It reads the result set's own column
 * array, which is shared with it, so type, precision, scale, nullability and name come straight
 * from that array. When the first column has no type name yet, the constructor sends one DESCRIBE
 * request under the statement's lock and fills the remaining attributes into the same column
 * objects. Getters index that array directly by the 1-based JDBC column number, so slot 0 is never
 * read. Two static helpers translate type codes between the server and JDBC.
 */
package ids.sql;

import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Column information of a result set. The attributes beyond type, scale, precision, nullability
 * and name are fetched from the server once per result set.
 */
public class IDSRSMetaData implements ResultSetMetaData {
	protected IDSResultSet rs;
	protected IDSColumn[] columns;

	/** Names of the server types, indexed by the type less Types.BIT. */
	static String[] typeNames = {
		"BIT", "TINYINT", "BIGINT", "LONGVARBINARY", "VARBINARY", "BINARY", "LONGVARCHAR", "NULL",
		"CHAR", "NUMERIC", "DECIMAL", "INTEGER", "SMALLINT", "FLOAT", "REAL", "DOUBLE",
		"DATE", "TIME", "TIMESTAMP", "VARCHAR"
	};

	protected IDSRSMetaData(IDSResultSet rs) throws SQLException {
		this.rs = rs;
		columns = rs.columns;
		// Column numbers start at 1, so a length under 2 means there are no columns. A type name
		// already set on column 1 means an earlier call filled the shared array, which saves a
		// second round trip.
		if (columns.length < 2 || columns[1].szColType != null) return;
		IDSStatement s = rs.stmt;
		try {
			// The lock is the connection, so no other statement's request or answer can fall
			// between this request and its answer.
			synchronized (s.lock) {
				s.request(IDSSocket.DESCRIBE);
				s.verify(200);
				// For each column the answer carries two ints and five strings in exactly this
				// order; reading out of order would misassign every field after it.
				for (int i = 1; i < columns.length; i++) {
					IDSColumn c = columns[i];
					c.dwFlags = s.readInt();
					c.fDispSize = s.readInt();
					c.szLabel = s.readString();
					c.szTable = s.readString();
					c.szSchema = s.readString();
					c.szCatalog = s.readString();
					c.szColType = s.readString();
				}
			}
		} catch (IOException e) { s.onIOException(e); }
	}

	/** Maps a server (ODBC 2) type to its JDBC type. */
	public static int toJDBCType(int type) {
		// Only 9, 10 and 11 are renumbered, to DATE, TIME and TIMESTAMP; every other code passes
		// through unchanged.
		switch (type) {
		case 9: return Types.DATE;
		case 10: return Types.TIME;
		case 11: return Types.TIMESTAMP;
		default: return type;
		}
	}

	/** Maps a JDBC type to the server (ODBC 2) type. */
	public static int toSQLType(int type) {
		// Besides the three date and time codes, BOOLEAN, CLOB and BLOB fold into BIT, LONGVARCHAR
		// and LONGVARBINARY. For example, DATE becomes 9 and comes back as DATE, while BOOLEAN
		// comes back as BIT.
		switch (type) {
		case Types.DATE: return 9;
		case Types.TIME: return 10;
		case Types.TIMESTAMP: return 11;
		case Types.BOOLEAN: return Types.BIT;
		case Types.CLOB: return Types.LONGVARCHAR;
		case Types.BLOB: return Types.LONGVARBINARY;
		default: return type;
		}
	}

	/**
	 * Out-of-range numbers fail with ArrayIndexOutOfBoundsException rather than SQLException, as
	 * in every getter here that indexes columns.
	 */
	public String getCatalogName(int column) throws SQLException {
		return columns[column].szCatalog;
	}

	public String getColumnClassName(int column) throws SQLException {
		// TINYINT and SMALLINT are reported as Integer, and binary types as "[B", the class name
		// of byte[]. Character types and any unlisted code fall to String.
		switch (getColumnType(column)) {
		case Types.BIT: return "java.lang.Boolean";
		case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return "java.lang.Integer";
		case Types.BIGINT: return "java.lang.Long";
		case Types.REAL: return "java.lang.Float";
		case Types.FLOAT: case Types.DOUBLE: return "java.lang.Double";
		case Types.NUMERIC: case Types.DECIMAL: return "java.math.BigDecimal";
		case Types.DATE: return "java.sql.Date";
		case Types.TIME: return "java.sql.Time";
		case Types.TIMESTAMP: return "java.sql.Timestamp";
		case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return "[B";
		default: return "java.lang.String";
		}
	}

	public int getColumnCount() throws SQLException {
		return rs.getColumnCount();
	}

	public int getColumnDisplaySize(int column) throws SQLException {
		return columns[column].fDispSize;
	}

	public String getColumnLabel(int column) throws SQLException {
		return columns[column].szLabel;
	}

	public String getColumnName(int column) throws SQLException {
		return columns[column].szColName;
	}

	public int getColumnType(int column) throws SQLException {
		return rs.getColumnType(column);
	}

	public String getColumnTypeName(int column) throws SQLException {
		return columns[column].szColType;
	}

	public int getPrecision(int column) throws SQLException {
		// Precision is the column definition size the result set already holds, not a value from
		// DESCRIBE.
		return columns[column].cbColDef;
	}

	public int getScale(int column) throws SQLException {
		return columns[column].ibScale;
	}

	public String getSchemaName(int column) throws SQLException {
		return columns[column].szSchema;
	}

	public String getTableName(int column) throws SQLException {
		return columns[column].szTable;
	}

	public boolean isAutoIncrement(int column) throws SQLException {
		// The flag bits come from dwFlags, which the constructor reads.
		return (columns[column].dwFlags & IDSColumn.autoIncrement) != 0;
	}

	public boolean isCaseSensitive(int column) throws SQLException {
		return (columns[column].dwFlags & IDSColumn.caseSensitive) != 0;
	}

	public boolean isCurrency(int column) throws SQLException {
		return (columns[column].dwFlags & IDSColumn.currency) != 0;
	}

	public boolean isDefinitelyWritable(int column) throws SQLException {
		// Writability has three states. isWritable is true for both definitelyWritable and the
		// middle state, and isReadOnly is true only for readOnly.
		return columns[column].writability() == IDSColumn.definitelyWritable;
	}

	public int isNullable(int column) throws SQLException {
		return columns[column].fNullable;
	}

	public boolean isReadOnly(int column) throws SQLException {
		return columns[column].writability() == IDSColumn.readOnly;
	}

	public boolean isSearchable(int column) throws SQLException {
		// Anything short of unsearchable counts as searchable.
		return columns[column].searchability() != IDSColumn.unsearchable;
	}

	public boolean isSigned(int column) throws SQLException {
		return (columns[column].dwFlags & IDSColumn.signed) != 0;
	}

	public boolean isWritable(int column) throws SQLException {
		return columns[column].writability() != IDSColumn.readOnly;
	}

	// JDBC 3 and 4 members, which this driver predates.
	public <T> T unwrap(Class<T> p1) throws SQLException { throw IDSSocket.noSupport(0); }
	/**
	 * Both wrapper methods throw SQLFeatureNotSupportedException with SQLState S1C00.
	 */
	public boolean isWrapperFor(Class<?> p1) throws SQLException { throw IDSSocket.noSupport(0); }
}
