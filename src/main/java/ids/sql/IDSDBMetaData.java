/*
 * Answers JDBC metadata questions for an IDS connection by asking the server over the connection's
 * request protocol. The constructor fetches three tables once per connection (flag words in supp,
 * integer limits in limt, strings in misc) and caches them on the connection, so most getters here
 * only index an array or test one bit. Catalog queries go through metaQuery, which sends a
 * function code and string arguments on a fresh statement and wraps the reply as a result set.
 * metaInfoStr and supportsConvert do one uncached round trip on the connection each time they are
 * called. Every exchange holds the connection's lock or the statement's lock so a request and its
 * reply are not interleaved with another thread's.
 */
package ids.sql;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

public class IDSDBMetaData implements DatabaseMetaData {
	/**
	 * Carries every request made here, and holds the cached supp, limt and misc arrays that all
	 * metadata objects on the same connection share.
	 */
	protected IDSConnection conn;
	/**
	 * Flag words read by position; words 0, 1 and 2 are tested. For example supportsGroupBy is
	 * true when bit 0x10000 of supp[1] is set.
	 */
	protected int[] supp;
	/**
	 * Integer limits by position: 0 is a mask of isolation levels, 1 the default isolation, 2 to
	 * 21 size and count limits, 22 and 23 masks for result-set types and concurrency, 24 bits for
	 * row insert, delete and update visibility.
	 */
	protected int[] limt;
	/**
	 * Server strings by position 0 to 9, each returned unchanged by one getter, from the catalog
	 * separator through the user name.
	 */
	protected String[] misc;
	
	// Request codes sent to the server are 0x60 plus one of the function codes below.

	// Function codes for metaQuery()
	private static final int cats = 0;
	private static final int schm = 1;
	private static final int tabt = 2;
	private static final int type = 3;
	private static final int brid = 4;
	private static final int colp = 5;
	private static final int cols = 6;
	private static final int xref = 7;
	private static final int xprt = 8;
	private static final int impt = 9;
	private static final int indx = 10;
	private static final int pkey = 11;
	private static final int pcol = 12;
	private static final int proc = 13;
	private static final int tabp = 14;
	private static final int tabs = 15;
	private static final int vcol = 16;

	// Function codes for metaInfoStr()
	private static final int numf = 17;
	private static final int keyw = 18;
	private static final int strf = 19;
	private static final int sysf = 20;
	private static final int timf = 21;

	// Function codes for the capability arrays and type conversion
	private static final int _supp = 22;
	private static final int _limt = 23;
	private static final int _misc = 24;
	private static final int _conv = 25;

	// Pre-Arranged Strings.
	protected static String ONE = "1";
	protected static String ZERO = "0";

	/**
	 * Runs the three table fetches at most once per connection when the cache is found filled, and
	 * otherwise fills both this object and the connection.
	 */
	protected IDSDBMetaData(IDSConnection conn) throws SQLException {
		this.conn = conn;

		// Only supp is tested. The constructor fills all three arrays in the same locked block,
		// and the test takes that lock, so a non-null supp means limt and misc are filled too.
		synchronized (conn) {
		if (conn.supp != null) {
			supp = conn.supp;
			limt = conn.limt;
			misc = conn.misc;
			return;
		}
		}

		// Each of the three fetches follows the same steps: send the request, check the reply with
		// verify(200), read an entry count, then read that many entries.
		try {
			synchronized (conn) {
				conn.request(0x60 | _supp);
				conn.verify(200);

				int s = conn.readInt();
				// The array is published on the connection before its entries are read. Another
				// constructor only tests conn.supp while holding the same lock, so it cannot see
				// the array half filled.
				conn.supp = supp = new int[s];
				for (int i = 0;i < s;i++)
					supp[i] = conn.read(4);

				conn.request(0x60 | _limt);
				conn.verify(200);

				int l = conn.readInt();
				conn.limt = limt = new int[l];
				for (int i = 0;i < l;i++)
					limt[i] = conn.read(4);

				conn.request(0x60 | _misc);
				conn.verify(200);

				// misc entries are strings, so each one is read with readString rather than the
				// fixed read(4) used for the two int tables.
				int m = conn.readInt();
				conn.misc = misc = new String[m];
				for (int i = 0;i < m;i++)
					misc[i] = conn.readString();
			}
		} catch (IOException e) {
			// Socket errors are passed to the connection's handler instead of leaving the
			// constructor as IOException.
			conn.onIOException(e);
		}
	}

	public boolean allProceduresAreCallable() throws SQLException {
		// Bits 0x0001 to 0x400000 of supp[0] hold general behaviour, null handling and identifier
		// case flags. Bits 0x10000000 and above hold the catalog-usage flags.
		return (supp[0] & 0x0001) != 0;
	}

	public boolean allTablesAreSelectable() throws SQLException {
		return (supp[0] & 0x0002) != 0;
	}

	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		return (supp[0] & 0x0004) != 0;
	}

	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		return (supp[0] & 0x0008) != 0;
	}

	public boolean deletesAreDetected(int type) throws SQLException {
		// The type argument is not consulted. This reads the same bit of limt[24] that
		// ownDeletesAreVisible reads.
		return (limt[24] & 0x0002) != 0;
	}

	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		return (supp[0] & 0x0080) != 0;
	}

	public ResultSet getBestRowIdentifier(String cat, String schem, String table,
		      int scope, boolean nullable) throws SQLException {
		// The scope int is sent as its decimal string, for example 2 becomes "2", and nullable is
		// sent as "1" or "0".
		return metaQuery(brid, new String[] {cat, schem, table, String.valueOf(scope), nullable ? ONE : ZERO});
	}

	public String getCatalogSeparator() throws SQLException {
		// Returns whatever string the server sent in slot 0, with no default when it is empty.
		return misc[0];
	}

	public String getCatalogTerm() throws SQLException {
		return misc[1];
	}

	public ResultSet getCatalogs() throws SQLException {
		// A null argument array makes metaQuery send a count of zero and no parameters.
		return metaQuery(cats, null);
	}

	public ResultSet getColumnPrivileges(String cat, String schem, String table,
		      String col) throws SQLException {
		return metaQuery(colp, new String[] {cat, schem, table, col});
	}

	public ResultSet getColumns(String cat, String schem, String table, String col)
		      throws SQLException {
		return metaQuery(cols, new String[] {cat, schem, table, col});
	}

	public Connection getConnection() throws SQLException {
		// Returns the driver's own connection object, not a wrapper.
		return conn; 
	}

	public ResultSet getCrossReference(String pcat, String pschem, String pname,
  		      String fcat, String fschem, String fname) throws SQLException {
		// Parameters go in a fixed order, the three primary-side names first and then the three
		// foreign-side names, matching the position the server reads them in.
		return metaQuery(xref, new String[] {pcat, pschem, pname, fcat, fschem, fname});
	}

	public String getDatabaseProductName() throws SQLException {
		return misc[2];
	}

	public String getDatabaseProductVersion() throws SQLException {
		return misc[3];
	}

	public int getDefaultTransactionIsolation() throws SQLException {
		// The server's value is returned unchanged as the isolation constant.
		return limt[1];
	}

	public int getDriverMajorVersion() {
		// Comes from the shared driver instance, whose getMajorVersion returns 3 and
		// getMinorVersion returns 2.
		return IDSDriver.self.getMajorVersion();
	}

	public int getDriverMinorVersion() {
		return IDSDriver.self.getMinorVersion();
	}

	public String getDriverName() throws SQLException {
		// Fixed text, not reported by the server.
		return "IDS JDBC Driver";
	}

	public String getDriverVersion() throws SQLException {
		// Built when IDSDriver loads as major, dot, minor, then the rev suffix, so "3" + "." + "2"
		// + ".2" gives "3.2.2".
		return IDSDriver.version;
	}

	public ResultSet getExportedKeys(String cat, String schem, String table)
		      throws SQLException {
		return metaQuery(xprt, new String[] {cat, schem, table});
	}

	public String getExtraNameCharacters() throws SQLException {
		return misc[4];
	}

	public String getIdentifierQuoteString() throws SQLException {
		return misc[5];
	}

	public ResultSet getImportedKeys(String cat, String schem, String table)
		      throws SQLException {
		return metaQuery(impt, new String[] {cat, schem, table});
	}

	public ResultSet getIndexInfo(String cat, String schem, String table,
		      boolean un, boolean approx) throws SQLException {
		// Both booleans are sent as "1" or "0", in the order unique first, then approximate.
		return metaQuery(indx, new String[] {cat, schem, table, un ? ONE : ZERO, approx ? ONE : ZERO});
	}

	public int getMaxBinaryLiteralLength() throws SQLException {
		return limt[2];
	}

	public int getMaxCatalogNameLength() throws SQLException {
		return limt[3];
	}

	public int getMaxCharLiteralLength() throws SQLException {
		return limt[4];
	}

	public int getMaxColumnNameLength() throws SQLException {
		return limt[5];
	}

	public int getMaxColumnsInGroupBy() throws SQLException {
		return limt[6];
	}

	public int getMaxColumnsInIndex() throws SQLException {
		return limt[7];
	}

	public int getMaxColumnsInOrderBy() throws SQLException {
		return limt[8];
	}

	public int getMaxColumnsInSelect() throws SQLException {
		return limt[9];
	}

	public int getMaxColumnsInTable() throws SQLException {
		return limt[10];
	}

	public int getMaxConnections() throws SQLException {
		return limt[11];
	}

	public int getMaxCursorNameLength() throws SQLException {
		return limt[12];
	}

	public int getMaxIndexLength() throws SQLException {
		return limt[13];
	}

	public int getMaxProcedureNameLength() throws SQLException {
		return limt[14];
	}

	public int getMaxRowSize() throws SQLException {
		return limt[15];
	}

	public int getMaxSchemaNameLength() throws SQLException {
		return limt[16];
	}

	public int getMaxStatementLength() throws SQLException {
		return limt[17];
	}

	public int getMaxStatements() throws SQLException {
		return limt[18];
	}

	public int getMaxTableNameLength() throws SQLException {
		return limt[19];
	}

	public int getMaxTablesInSelect() throws SQLException {
		return limt[20];
	}

	public int getMaxUserNameLength() throws SQLException {
		return limt[21];
	}

	public String getNumericFunctions() throws SQLException {
		// Fetched from the server on each call, unlike the cached misc strings.
		return metaInfoStr(numf);
	}

	public ResultSet getPrimaryKeys(String cat, String schem, String table)
		      throws SQLException {
		return metaQuery(pkey, new String[] {cat, schem, table});
	}

	public ResultSet getProcedureColumns(String cat, String schem, String proc,
		      String col) throws SQLException {
		return metaQuery(pcol, new String[] {cat, schem, proc, col});
	}

	public String getProcedureTerm() throws SQLException {
		return misc[6];
	}

	public ResultSet getProcedures(String cat, String schem, String proc)
		      throws SQLException {
		// Qualified because the parameter proc hides the function code constant of the same name.
		return metaQuery(IDSDBMetaData.proc, new String[] {cat, schem, proc});
	}

	public String getSQLKeywords() throws SQLException {
		return metaInfoStr(keyw);
	}

	public String getSchemaTerm() throws SQLException {
		return misc[7];
	}

	public ResultSet getSchemas() throws SQLException {
		return metaQuery(schm, null);
	}

	public String getSearchStringEscape() throws SQLException {
		return misc[8];
	}

	public String getStringFunctions() throws SQLException {
		return metaInfoStr(strf);
	}

	public String getSystemFunctions() throws SQLException {
		return metaInfoStr(sysf);
	}

	public ResultSet getTablePrivileges(String cat, String schem, String table)
		      throws SQLException {
		return metaQuery(tabp, new String[] {cat, schem, table});
	}

	public ResultSet getTableTypes() throws SQLException {
		return metaQuery(tabt, null);
	}

	public ResultSet getTables(String cat, String schem, String table,
        String[] types) throws SQLException {
		// Stays null when types is null, so the server receives a null fourth parameter. An empty
		// array instead gives an empty string.
		String data = null;
		if (types != null) {
			StringBuffer buf = new StringBuffer();
			for (int i = 0;i < types.length;i++) {
				// Builds a quoted, comma-separated list, for example {"TABLE", "VIEW"} becomes
				// 'TABLE','VIEW'. The type names are copied in as given.
				buf.append( (i > 0) ? ",\'" : "\'");
				buf.append(types[i]);
				buf.append('\'');
			}
			data = buf.toString();
		}
		return metaQuery(tabs, new String[] {cat, schem, table, data});
	}

	public String getTimeDateFunctions() throws SQLException {
		return metaInfoStr(timf);
	}

	public ResultSet getTypeInfo() throws SQLException {
		return metaQuery(type, null);
	}

	public ResultSet getUDTs(String cat, String schem, String type, int[] types)
		      throws SQLException {
		// Answers without contacting the server, with a result set built around no statement.
		return new IDSResultSet(null);
	}

	public String getURL() throws SQLException {
		// The URL the connection was opened with, not one reported by the server.
		return conn.url;
	}

	public String getUserName() throws SQLException {
		return misc[9];
	}

	public ResultSet getVersionColumns(String cat, String schem, String table)
		      throws SQLException {
		return metaQuery(vcol, new String[] {cat, schem, table});
	}

	public boolean insertsAreDetected(int type) throws SQLException {
		return (limt[24] & 0x0001) != 0;
	}

	public boolean isCatalogAtStart() throws SQLException {
		return (supp[0] & 0x0100) != 0;
	}

	public boolean isReadOnly() throws SQLException {
		return (supp[0] & 0x0200) != 0;
	}

	/**
	 * Returns the server's string for the function code. It returns null only when the IOException
	 * handler returns instead of throwing.
	 */
	protected String metaInfoStr(int fun) throws SQLException {
		try {
			synchronized (conn) {
				conn.request(0x60 | fun);
				conn.verify(200);
				return conn.readString();
			}
		} catch (IOException e) {
			conn.onIOException(e);
		}
		return null;
	}

	/**
	 * Opens a new statement for each call and leaves it owned by the returned result set. The
	 * request carries the function code, the parameter count and then each parameter in order.
	 */
	protected ResultSet metaQuery(int fun, String[] parms) throws SQLException {
		IDSStatement stmt;
		int count;

		stmt = new IDSStatement(conn, 0, 0);
		count = (parms == null) ? 0 : parms.length;
		try {
			// The lock is the statement's, and the request goes out through the statement rather
			// than directly through the connection.
			synchronized (stmt.lock) {
				stmt.request(0x60 | fun);
				stmt.sendInt(count);
				for (int i = 0;i < count;i++)
					stmt.sendArray(parms[i]);
				stmt.verify(200);
				// The int after the status is stored as the statement's update count before the
				// statement is wrapped.
				stmt.updateCount = stmt.readInt();
				// The statement is kept open here because the returned wrapper reads the rows
				// through it.
				return new IDSRSFilter(stmt);
			}
		} catch (IOException e) {
			stmt.onIOException(e);
			// On a socket failure the statement is closed, so it does not outlive the failed
			// query, and null is returned when the handler does not throw.
			stmt.close();
		}
		return null;
	}

	public boolean nullPlusNonNullIsNull() throws SQLException {
		return (supp[0] & 0x0400) != 0;
	}

	public boolean nullsAreSortedAtEnd() throws SQLException {
		return (supp[0] & 0x0800) != 0;
	}

	public boolean nullsAreSortedAtStart() throws SQLException {
		return (supp[0] & 0x1000) != 0;
	}

	public boolean nullsAreSortedHigh() throws SQLException {
		return (supp[0] & 0x2000) != 0;
	}

	public boolean nullsAreSortedLow() throws SQLException {
		return (supp[0] & 0x4000) != 0;
	}

	public boolean othersDeletesAreVisible(int type) throws SQLException {
		// Decided locally: true only for TYPE_SCROLL_SENSITIVE, and false for every other type
		// without asking the server.
		return (type == ResultSet.TYPE_SCROLL_SENSITIVE);
	}

	public boolean othersInsertsAreVisible(int type) throws SQLException {
		return (type == ResultSet.TYPE_SCROLL_SENSITIVE);
	}

	public boolean othersUpdatesAreVisible(int type) throws SQLException {
		return (type == ResultSet.TYPE_SCROLL_SENSITIVE);
	}

	public boolean ownDeletesAreVisible(int type) throws SQLException {
		// The type argument is ignored. Bits 0x1, 0x2 and 0x4 of limt[24] serve both the
		// own-changes-visible and the changes-detected methods.
		return (limt[24] & 0x0002) != 0;
	}

	public boolean ownInsertsAreVisible(int type) throws SQLException {
		return (limt[24] & 0x0001) != 0;
	}

	public boolean ownUpdatesAreVisible(int type) throws SQLException {
		return (limt[24] & 0x0004) != 0;
	}

	public boolean storesLowerCaseIdentifiers() throws SQLException {
		return (supp[0] & 0x8000) != 0;
	}

	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		return (supp[0] & 0x80000) != 0;
	}

	public boolean storesMixedCaseIdentifiers() throws SQLException {
		return (supp[0] & 0x10000) != 0;
	}

	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		return (supp[0] & 0x100000) != 0;
	}

	public boolean storesUpperCaseIdentifiers() throws SQLException {
		return (supp[0] & 0x20000) != 0;
	}

	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		return (supp[0] & 0x200000) != 0;
	}

	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		// Fixed answer, independent of the server's tables.
		return true;
	}

	public boolean supportsANSI92FullSQL() throws SQLException {
		return false;
	}

	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		return false;
	}

	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		return (supp[0] & 0x800000) != 0;
	}

	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		return (supp[0] & 0x1000000) != 0;
	}

	public boolean supportsBatchUpdates() throws SQLException {
		return true;
	}

	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		return (supp[0] & 0x10000000) != 0;
	}

	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		return (supp[0] & 0x20000000) != 0;
	}

	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		return (supp[0] & 0x40000000) != 0;
	}

	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		// 0x80000000 is a negative int literal, but the AND still isolates bit 31, so this tests
		// the top flag correctly.
		return (supp[0] & 0x80000000) != 0;
	}

	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		// supp[1] bits from 0x0001 upward cover grammar levels, subqueries, joins, grouping,
		// cursors and positioned updates.
		return (supp[1] & 0x0001) != 0;
	}

	public boolean supportsColumnAliasing() throws SQLException {
		return (supp[1] & 0x0002) != 0;
	}

	public boolean supportsConvert() throws SQLException {
		return (supp[1] & 0x0004) != 0;
	}

	public boolean supportsConvert(int from, int to) throws SQLException {
		// Both type codes are mapped through IDSRSMetaData.toSQLType before sending, so the server
		// always receives the mapped values.
		from = IDSRSMetaData.toSQLType(from);
		to = IDSRSMetaData.toSQLType(to);
		try {
			synchronized (conn) {
				conn.request(0x60 | _conv);
				conn.sendInt(from);
				conn.sendInt(to);
				// Only the status is read, with no payload. If verify(404) yields false the answer
				// is false, and otherwise it is true.
				if (!conn.verify(404))
					return false;
				return true;
			}
		} catch (IOException e) {
			conn.onIOException(e);
		}
		// Reached only when the IOException handler returns instead of throwing.
		return false;
	}

	public boolean supportsCoreSQLGrammar() throws SQLException {
		return (supp[1] & 0x0008) != 0;
	}

	public boolean supportsCorrelatedSubqueries() throws SQLException {
		return (supp[1] & 0x0040) != 0;
	}

	public boolean supportsDataDefinitionAndDataManipulationTransactions()
		      throws SQLException {
		return (supp[0] & 0x0010) != 0;
	}

	public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
		return (supp[0] & 0x0020) != 0;
	}

	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		return (supp[1] & 0x0800) != 0;
	}

	public boolean supportsExpressionsInOrderBy() throws SQLException {
		return (supp[1] & 0x2000) != 0;
	}

	public boolean supportsExtendedSQLGrammar() throws SQLException {
		return (supp[1] & 0x0010) != 0;
	}

	public boolean supportsFullOuterJoins() throws SQLException {
		return (supp[1] & 0x4000) != 0;
	}

	public boolean supportsGroupBy() throws SQLException {
		return (supp[1] & 0x10000) != 0;
	}

	public boolean supportsGroupByBeyondSelect() throws SQLException {
		return (supp[1] & 0x20000) != 0;
	}

	public boolean supportsGroupByUnrelated() throws SQLException {
		return (supp[1] & 0x40000) != 0;
	}

	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		return (supp[1] & 0x80000) != 0;
	}

	public boolean supportsLikeEscapeClause() throws SQLException {
		return (supp[1] & 0x100000) != 0;
	}

	public boolean supportsLimitedOuterJoins() throws SQLException {
		return (supp[1] & 0x8000) != 0;
	}

	public boolean supportsMinimumSQLGrammar() throws SQLException {
		return (supp[1] & 0x0020) != 0;
	}

	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		return (supp[0] & 0x40000) != 0;
	}

	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		return (supp[0] & 0x400000) != 0;
	}

	public boolean supportsMultipleResultSets() throws SQLException {
		return (supp[1] & 0x200000) != 0;
	}

	public boolean supportsMultipleTransactions() throws SQLException {
		return (supp[1] & 0x400000) != 0;
	}

	public boolean supportsNonNullableColumns() throws SQLException {
		return (supp[1] & 0x800000) != 0;
	}

	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		return (supp[1] & 0x1000000) != 0;
	}

	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		return (supp[1] & 0x4000000) != 0;
	}

	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		return (supp[1] & 0x2000000) != 0;
	}

	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		return (supp[1] & 0x8000000) != 0;
	}

	public boolean supportsOrderByUnrelated() throws SQLException {
		return (supp[1] & 0x10000000) != 0;
	}

	public boolean supportsOuterJoins() throws SQLException {
		return (supp[1] & 0x20000000) != 0;
	}

	public boolean supportsPositionedDelete() throws SQLException {
		return (supp[1] & 0x40000000) != 0;
	}

	public boolean supportsPositionedUpdate() throws SQLException {
		return (supp[1] & 0x80000000) != 0;
	}

	public boolean supportsResultSetConcurrency(int type, int concur)
		      throws SQLException {
		int n;

		// The type argument is ignored. Read-only tests bit 0x1 of limt[23] and updatable tests
		// any of 0x2, 0x4 or 0x8. For example limt[23] = 0x5 makes both true, because 0x5 & 0xE is
		// 0x4. An unknown value gives mask 0 and so false.
		switch (concur) {
			case ResultSet.CONCUR_READ_ONLY:
				n = 0x0001;
				break;
			case ResultSet.CONCUR_UPDATABLE:
				n = 0x0002 | 0x0004 | 0x0008;
				break;
			default:
				n = 0;
		}

		return (limt[23] & n) != 0;
	}

	public boolean supportsResultSetType(int type) throws SQLException {
		int n;

		// For example limt[22] = 0x11 makes forward-only and scroll-insensitive true but
		// scroll-sensitive false, since 0x11 & 0xE is 0. An unknown type gives mask 0 and so
		// false.
		switch (type) {
			case ResultSet.TYPE_FORWARD_ONLY:
				n = 0x0001;
				break;
			case ResultSet.TYPE_SCROLL_INSENSITIVE:
				n = 0x0010;
				break;
			case ResultSet.TYPE_SCROLL_SENSITIVE:
				n = 0x0002 | 0x0004 | 0x0008;
				break;
			default:
				n = 0;
		}

		return (limt[22] & n) != 0;
	}

	public boolean supportsSchemasInDataManipulation() throws SQLException {
		// supp[2] bits: 0x1 select for update, 0x2 to 0x20 schema usage, 0x40 procedures, 0x80 and
		// 0x100 unions, 0x200 and 0x400 local files.
		return (supp[2] & 0x0002) != 0;
	}

	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		return (supp[2] & 0x0004) != 0;
	}

	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		return (supp[2] & 0x0008) != 0;
	}

	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		return (supp[2] & 0x0010) != 0;
	}

	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		return (supp[2] & 0x0020) != 0;
	}

	public boolean supportsSelectForUpdate() throws SQLException {
		return (supp[2] & 0x0001) != 0;
	}

	public boolean supportsStoredProcedures() throws SQLException {
		return (supp[2] & 0x0040) != 0;
	}

	public boolean supportsSubqueriesInComparisons() throws SQLException {
		return (supp[1] & 0x80) != 0;
	}

	public boolean supportsSubqueriesInExists() throws SQLException {
		return (supp[1] & 0x100) != 0;
	}

	public boolean supportsSubqueriesInIns() throws SQLException {
		return (supp[1] & 0x200) != 0;
	}

	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		return (supp[1] & 0x400) != 0;
	}

	public boolean supportsTableCorrelationNames() throws SQLException {
		return (supp[1] & 0x1000) != 0;
	}

	public boolean supportsTransactionIsolationLevel(int level)
		      throws SQLException {
		// The JDBC level constant is used directly as the mask, so limt[0] = 0x0A answers true for
		// READ_COMMITTED (2) and SERIALIZABLE (8). TRANSACTION_NONE (0) always gives false.
		return (limt[0] & level) != 0;
	}

	public boolean supportsTransactions() throws SQLException {
		return (supp[0] & 0x0040) != 0;
	}

	public boolean supportsUnion() throws SQLException {
		return (supp[2] & 0x0080) != 0;
	}

	public boolean supportsUnionAll() throws SQLException {
		return (supp[2] & 0x0100) != 0;
	}

	public boolean updatesAreDetected(int type) throws SQLException {
		// The type argument is ignored. This reads the same limt[24] bit as ownUpdatesAreVisible.
		return (limt[24] & 0x0004) != 0;
	}

	public boolean usesLocalFilePerTable() throws SQLException {
		return (supp[2] & 0x0200) != 0;
	}

	public boolean usesLocalFiles() throws SQLException {
		return (supp[2] & 0x0400) != 0;
	}

	// JDBC 3 and 4 members, which this driver predates.
	public <T> T unwrap(Class<T> p1) throws SQLException { throw IDSSocket.noSupport(0); }
	/**
	 * Each of these throws whatever IDSSocket.noSupport(0) builds, so callers get an exception
	 * rather than a value.
	 */
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException { throw IDSSocket.noSupport(0); }
	public boolean generatedKeyAlwaysReturned() throws SQLException { throw IDSSocket.noSupport(0); }
	public boolean isWrapperFor(Class<?> p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public boolean locatorsUpdateCopy() throws SQLException { throw IDSSocket.noSupport(0); }
	public boolean supportsGetGeneratedKeys() throws SQLException { throw IDSSocket.noSupport(0); }
	public boolean supportsMultipleOpenResults() throws SQLException { throw IDSSocket.noSupport(0); }
	public boolean supportsNamedParameters() throws SQLException { throw IDSSocket.noSupport(0); }
	public boolean supportsResultSetHoldability(int p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public boolean supportsSavepoints() throws SQLException { throw IDSSocket.noSupport(0); }
	public boolean supportsStatementPooling() throws SQLException { throw IDSSocket.noSupport(0); }
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { throw IDSSocket.noSupport(0); }
	public int getDatabaseMajorVersion() throws SQLException { throw IDSSocket.noSupport(0); }
	public int getDatabaseMinorVersion() throws SQLException { throw IDSSocket.noSupport(0); }
	public int getJDBCMajorVersion() throws SQLException { throw IDSSocket.noSupport(0); }
	public int getJDBCMinorVersion() throws SQLException { throw IDSSocket.noSupport(0); }
	public int getResultSetHoldability() throws SQLException { throw IDSSocket.noSupport(0); }
	public int getSQLStateType() throws SQLException { throw IDSSocket.noSupport(0); }
	public java.sql.ResultSet getAttributes(String p1, String p2, String p3, String p4) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.sql.ResultSet getClientInfoProperties() throws SQLException { throw IDSSocket.noSupport(0); }
	public java.sql.ResultSet getFunctionColumns(String p1, String p2, String p3, String p4) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.sql.ResultSet getFunctions(String p1, String p2, String p3) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.sql.ResultSet getPseudoColumns(String p1, String p2, String p3, String p4) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.sql.ResultSet getSchemas(String p1, String p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.sql.ResultSet getSuperTables(String p1, String p2, String p3) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.sql.ResultSet getSuperTypes(String p1, String p2, String p3) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.sql.RowIdLifetime getRowIdLifetime() throws SQLException { throw IDSSocket.noSupport(0); }
}
