/*
 * Runs SQL as a server-side statement that shares its connection's streams. The constructor asks
 * the server for a statement id, and that id prefixes every later request. Every execution, batch
 * item included, goes through submit. submit sends the SQL with the current fetch size and then
 * records the answer in updateCount. A negative updateCount means a result set, which is built at
 * once. All traffic is synchronized on the connection, so statements of one connection never
 * interleave their requests. Most limits and hints are only stored; fetchSize is the one sent with
 * every submit.
 */
package ids.sql;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Vector;

/**
 * A statement on the server, sharing the connection's streams.
 */
public class IDSStatement extends IDSSocket implements Statement {
	protected IDSConnection conn;
	protected int rsType;
	protected int rsConc;
	/** Fetch direction, which the row cache follows. */
	protected int rsHint = ResultSet.FETCH_FORWARD;
	protected int roundMode = BigDecimal.ROUND_HALF_UP;
	/** Rows counted by the last execution, or minus the column count of its result set. */
	protected int updateCount = -1;
	protected IDSResultSet resultSet;
	/**
	 * Holds the SQL strings of addBatch in order; executeBatch empties it.
	 */
	protected Vector batch = new Vector();
	protected String cursorName;
	/** Rows the row cache holds; 0 for none. */
	protected int fetchSize;
	protected int maxFieldSize, maxRows, queryTimeout;

	protected static final String ERROR_NOT_QUERY = "[IDS JDBC Driver]Statement did not return a result set";
	protected static final String ERROR_NOT_UPDATE = "[IDS JDBC Driver]Statement returned a result set";
	protected static final String FORWARD_ONLY = "[IDS JDBC Driver]ResultSet is forward only";

	protected IDSStatement() {
	}

	protected IDSStatement(IDSConnection c, int type, int conc) throws SQLException {
		conn = c;
		// Statements share the connection's streams, so they must all lock the same object, the
		// connection.
		lock = c;
		encoder = c.encoder;
		fetchSize = c.rsc;
		// 0 means unset: the explicit argument wins, then IDSResultSet.defType, then
		// TYPE_FORWARD_ONLY. With type 0 and defType 0 the result is TYPE_FORWARD_ONLY.
		rsType = type != 0 ? type : IDSResultSet.defType != 0 ? IDSResultSet.defType : ResultSet.TYPE_FORWARD_ONLY;
		rsConc = conc != 0 ? conc : IDSResultSet.defConc != 0 ? IDSResultSet.defConc : ResultSet.CONCUR_READ_ONLY;
		try {
			synchronized (lock) {
				// Gives this statement buffers of its own over the connection's socket.
				newSocket(c, 2048, true);
				request(NEW_STMT);
				sendInt(rsType);
				sendInt(rsConc);
				verify(200);
				// The id in the answer is what request sends before every later request code.
				sid = readInt();
			}
		} catch (IOException e) { onIOException(e); }
	}

	protected int getCacheSize() {
		return fetchSize;
	}

	protected int getColumnCount() {
		// This holds only while a result set is current; for example, three columns make
		// updateCount -3 and this method returns 3.
		return -updateCount;
	}

	/**
	 * Sends SQL to the server: mode 1 prepares it, mode 0 executes it.
	 */
	protected void submit(String sql, int mode) throws SQLException {
		try {
			synchronized (lock) {
				// Only an execution closes the current result set; in both modes the reference is
				// cleared.
				if (resultSet != null && mode == 0) resultSet.close();
				resultSet = null;
				request(SUBMIT);
				sendInt(mode);
				sendInt(getCacheSize());
				sendContent(sql);
				if (mode == 1) {
					// A prepare answer carries only its status, so nothing more is read. An error
					// status throws from verify.
					verify(0);
					return;
				}
				verify(204);
				// A negative value announces a result set, which is built while the lock is still
				// held.
				updateCount = readInt();
				if (updateCount < 0) resultSet = new IDSResultSet(this);
			}
		} catch (IOException e) { onIOException(e); }
	}

	public void addBatch(String sql) throws SQLException {
		batch.addElement(sql);
	}

	public void cancel() throws SQLException {
		throw IDSSocket.noSupport(0);
	}

	public void clearBatch() throws SQLException {
		batch.removeAllElements();
	}

	public void clearWarnings() throws SQLException {
		getError();
	}

	public void close() throws SQLException {
		// Once closed, neither the result set nor the server statement is touched again.
		if (closed) return;
		if (resultSet != null) {
			IDSResultSet rs = resultSet;
			// The field is cleared before closing, so nothing here closes the same result set
			// twice.
			resultSet = null;
			rs.close();
		}
		super.close();
	}

	public boolean execute(String sql) throws SQLException {
		submit(sql, 0);
		return updateCount < 0;
	}

	public int[] executeBatch() throws SQLException {
		// Each entry is that SQL's updateCount, which is negative for a query. For example, two
		// INSERTs of one row each give [1, 1].
		int[] result = new int[batch.size()];
		try {
			for (int i = 0; i < result.length; i++) {
				submit((String) batch.elementAt(i), 0);
				result[i] = updateCount;
			}
		} finally {
			// The batch is emptied even when an item throws, and the counts gathered so far are
			// lost with the exception.
			clearBatch();
		}
		return result;
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		// The SQL has already run on the server when this throws.
		if (!execute(sql)) throw new SQLException(ERROR_NOT_QUERY);
		return resultSet;
	}

	public int executeUpdate(String sql) throws SQLException {
		if (execute(sql)) throw new SQLException(ERROR_NOT_UPDATE);
		return updateCount;
	}

	public Connection getConnection() throws SQLException {
		return conn;
	}

	public int getFetchDirection() throws SQLException {
		return rsHint;
	}

	public int getFetchSize() throws SQLException {
		return fetchSize;
	}

	public int getMaxFieldSize() throws SQLException {
		return maxFieldSize;
	}

	public int getMaxRows() throws SQLException {
		return maxRows;
	}

	public boolean getMoreResults() throws SQLException {
		// Only local state is reset and no server request is made, so afterwards getResultSet
		// returns null and getUpdateCount returns -1.
		resultSet = null;
		updateCount = -1;
		return false;
	}

	public int getQueryTimeout() throws SQLException {
		return queryTimeout;
	}

	public ResultSet getResultSet() throws SQLException {
		return updateCount < 0 ? resultSet : null;
	}

	public int getResultSetConcurrency() throws SQLException {
		return rsConc;
	}

	public int getResultSetType() throws SQLException {
		return rsType;
	}

	public int getUpdateCount() throws SQLException {
		// A result set's negative column count is hidden behind -1.
		return updateCount < 0 ? -1 : updateCount;
	}

	public SQLWarning getWarnings() throws SQLException {
		// The server forgets the warnings it sends, so each warning is returned once and
		// clearWarnings simply fetches and drops them.
		return getError();
	}

	public void setCursorName(String name) throws SQLException {
		cursorName = name;
	}

	/**
	 * The flag is not stored.
	 */
	public void setEscapeProcessing(boolean enable) throws SQLException {
	}

	public void setFetchDirection(int direction) throws SQLException {
		rsHint = direction;
	}

	public void setFetchSize(int rows) throws SQLException {
		fetchSize = rows;
	}

	public void setMaxFieldSize(int max) throws SQLException {
		maxFieldSize = max;
	}

	public void setMaxRows(int max) throws SQLException {
		maxRows = max;
	}

	public void setQueryTimeout(int seconds) throws SQLException {
		queryTimeout = seconds;
	}

	// JDBC 3 and 4 members, which this driver predates.
	public <T> T unwrap(Class<T> p1) throws SQLException { throw IDSSocket.noSupport(0); }
	/**
	 * Each of these JDBC 3 and 4 members throws SQLFeatureNotSupportedException with SQLState
	 * S1C00.
	 */
	public boolean execute(String p1, String[] p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public boolean execute(String p1, int p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public boolean execute(String p1, int[] p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public boolean getMoreResults(int p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public boolean isCloseOnCompletion() throws SQLException { throw IDSSocket.noSupport(0); }
	public boolean isClosed() throws SQLException { throw IDSSocket.noSupport(0); }
	public boolean isPoolable() throws SQLException { throw IDSSocket.noSupport(0); }
	public boolean isWrapperFor(Class<?> p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public int executeUpdate(String p1, String[] p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public int executeUpdate(String p1, int p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public int executeUpdate(String p1, int[] p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public int getResultSetHoldability() throws SQLException { throw IDSSocket.noSupport(0); }
	public java.sql.ResultSet getGeneratedKeys() throws SQLException { throw IDSSocket.noSupport(0); }
	public void closeOnCompletion() throws SQLException { throw IDSSocket.noSupport(0); }
	public void setPoolable(boolean p1) throws SQLException { throw IDSSocket.noSupport(0); }
}
