package ids.sql;

import ids.net.Socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;

public class IDSResultSet implements java.sql.ResultSet {
    /** The columns in the current rowset. */
    protected IDSColumn[] columns;
    /* The parent statement. */
    protected IDSStatement stmt;
    /** The last used column index. */
    protected int lastColumn;
    /** The row of the current cursor position. */
    protected int currentRow;
    /** A cache for this ResultSet. */
    protected IDSRSCache cache;
    /** Used internally for UPDATABLE result sets. */
    protected IDSPrepared prep;
    /** <0 on post last row, 0 on pre first row, >0 on valid row. <-1 on insert row. */
    protected int rowStat;
    /** The number of rows in the result set, once it is known. */
    protected int nRows;
    
    /** The default TYPE of ResultSets returned from Connection. */
    protected static int defType = 0;
    /** The default CONCURRENCY of ResultSets retruend from Connection. */
    protected static int defConc = 0;

    /** Used by hexString(). */
    protected static String hexTable = "0123456789ABCDEF";

    /** Fetch direction: forward. */
    public final static int FETCH_FORWARD = 1000;
    /** Fetch direction: reverse. */
    public final static int FETCH_REVERSE = 1001;
    /** Fetch direction: unknown. */
    public final static int FETCH_UNKNOWN = 1002;

    /** Prepare the resultset. */
    protected IDSResultSet(IDSStatement stmt) throws SQLException {
        // A null statement yields an instance with no columns, statement or cache.
        if(stmt == null) {
            return;
        }
        // Slot 0 stays empty so that column indexes are 1-based like JDBC. getColumnCount
        // subtracts it again.
        int iCols = stmt.getColumnCount() + 1;
        columns = new IDSColumn[iCols];
        this.stmt = stmt;
        try {
            //Read the attribute information
            IDSColumn[] cols = columns;
            for(int i = 1; i < iCols; i++) {
                cols[i] = new IDSColumn();
                // These reads must follow the server's attribute order: type, scale, precision,
                // nullable, name.
                cols[i].fSqlType = (short)stmt.readInt();
                cols[i].ibScale = (short)stmt.readInt();
                cols[i].cbColDef = stmt.readInt();
                cols[i].fNullable = (short)stmt.readInt();
                cols[i].szColName = stmt.readString();
            }
            // Without a cache, long values and streams are read from the server lazily, see
            // getBytes and getStream.
            if(stmt.getCacheSize() > 0) {
                cache = new IDSRSCache(this);
                cache.start();
            }
            // Only updatable sets get prep, and every update, insert and delete method
            // dereferences it.
            if(stmt.rsConc == ResultSet.CONCUR_UPDATABLE) {
                prep = new IDSPrepared(stmt);
            }
        } catch (IOException ioe) {
            stmt.onIOException(ioe);
        }
    }

    /**
     * Moves the cursor to the given row number in this ResultSet object.
     * @param row The row number to move the cursor to.
     * @throws SQLException If a database error occurs.
     */
    public boolean absolute(int row) throws SQLException {
        if (fetch(3, row)) {
            // When the server reported the real row number for last(), that number is the row
            // count. For example, 42 rows set both currentRow and nRows to 42.
            if (row == -1 && currentRow > 0) {
                nRows = currentRow;
            }
            return true;
        }
        return false;
    }

    /**
     * Moves the cursor to the end of this ResultSet object, just after the last row.
     * @throws SQLException If a database error occurs.
     */
    public void afterLast() throws SQLException {
        absolute(Integer.MIN_VALUE);
    }

    /**
     * Moves the cursor to the front of this ResultSet object, just before the first row.
     * @throws SQLException If a database error occurs.
     */
    public void beforeFirst() throws SQLException {
        absolute(0);
    }

    /**
     * Cancels the updates made to a row.
     * @throws SQLException If a database error occurs.
     */
    public void cancelRowUpdates() throws SQLException {
        // This discards column values set by the update methods that have not been executed yet.
        prep.clearBatch();
    }

    private void checkInsRow() throws SQLException {
        // Only scrollable types, whose constants are above TYPE_FORWARD_ONLY, allow these row
        // operations. A status of -2 or less marks the insert row.
        if(stmt.rsType <= TYPE_FORWARD_ONLY) {
            throw new SQLException(IDSStatement.FORWARD_ONLY);
        }
        if(rowStat <= -2) {
            throw new SQLException("Method not valid on insert row");
        }
    }

    /**
     * Clear the warnings on the parent statement.
     * @throws SQLException If a database error occurs.
     */
    public void clearWarnings() throws SQLException {
        stmt.clearWarnings();
    }

    /**
     * Close the resultset and clean up.
     * @throws SQLException If a database error occurs.
     */
    public void close() throws SQLException {
        // Both close and finalize run this, so it must tolerate repeated calls. The null check on
        // cache makes the second call a no-op.
        prep = null;
        stmt = null;
        columns = null;
        if(cache != null) {
            cache.close();
            cache = null;
        }
    }

    /**
     * Deletes the current row.
     * @throws SQLException If a database error occurs
     */
    public void deleteRow() throws SQLException {
        checkInsRow();
        // Pending column values are discarded before the delete executes.
        prep.clearBatch();
        if (cache != null) {
            // The cache anchors the statement to its current row so the operation targets that
            // row.
            cache.anchor(prep);
        }
        prep.execute(7);
        // rowDeleted reads this status.
        rowStat = 1; //Deleted
    }

    /**
     * Fetches new data at the requested location, from the cache if there is one, otherwise from the server.
     * @param iMode 3 for an absolute fetch, 4 for a relative fetch.
     * @param nRows The row number or the relative offset, depending on the mode.
     * @return true if the cursor is on a valid row.
     * @throws SQLException If a database error occurs.
     */
    private boolean fetch(int iMode, int nRows) throws SQLException {
        int nFetched = -1;
        boolean fetch = false;
        int ireq = nRows;
        try {
            if(cache != null) {
                nFetched = cache.fetch(this, iMode, nRows);
                // Remember that the cache could not serve the move on its own, so that it is
                // refilled after the server read below.
                fetch = nFetched < 0;
                if(nFetched < -1) {
                    // A cache result below -1 packs the signed distance the cache already moved
                    // the cursor: even values decode to a forward step of -(n >> 1), odd values to
                    // a backward step of (n + 1) >> 1. So -2 gives +1, -3 gives -1, -4 gives +2
                    // and -5 gives -2. The server is then asked only for the rest: a relative
                    // fetch of 5 with a cache result of -4 sends 3.
                    int dfwd = (nFetched & 0x01) == 0 ? -(nFetched >> 1) : ((nFetched + 1) >> 1);
                    ireq -= dfwd;
                }
            }
            if(nFetched < 0) {
                synchronized(stmt.lock) {
                    stmt.request(0x40 | iMode);
                    stmt.sendInt(ireq);
                    stmt.verify(200);
                    nFetched = -stmt.readInt(); //Tuples fetched
                    IDSColumn col;
                    IDSColumn[] coli = columns;
                    // The server's item count comes negated, hence the minus sign above. It is
                    // compared with columns.length, which is the column count plus one. With 3
                    // columns, a count of 5 means a row number, then a row status, then 3 values.
                    // A count of 4 means a row status and 3 values, and a count of 3 means just
                    // the values.
                    if(nFetched > coli.length) {
                        // This replaces the requested position with the row number the server
                        // reports, and the currentRow update below takes it as absolute.
                        nRows = stmt.readInt(); //Fetched row number
                        iMode = 3;
                        nFetched--; //Skip the first item
                    }
                    if(nFetched == coli.length) { //Cursored?
                        rowStat = stmt.readInt(); //Row status
                        nFetched--; //Skip 1 from the count
                    }
                    for(int i = 1; i <= nFetched; i++) { //Get the data
                        col = coli[i];
                        col.binary = stmt.readArray();
                        // Drop the string form cached from the previous row so getString and
                        // getValue rebuild it from the new bytes.
                        col.szValue = null;
                    }
                }
            }
            // When nothing is fetched and the cursor lands after the last row, currentRow is left
            // as it was. moveToCurrentRow relies on this to return from the insert row.
            if(nFetched == 0) { //Fetched 0 rows
                // Integer.MIN_VALUE is the sentinel that afterLast and moveToInsertRow pass to
                // mean "past the end". When no rows come back it always ends after the last row.
                if(nRows > 0 || nRows == Integer.MIN_VALUE) { //After last row
                    rowStat = -1; //Row status after last
                } else {
                    // In this branch nRows is 0 or negative. A relative move of 0 that finds
                    // nothing counts as after the last row, while an absolute 0 or a negative
                    // position counts as before the first row.
                    if(nRows >= 0 && iMode != 3/*FETCH_ABSOLUTE*/) {
                        rowStat = -1; //Row status after last
                    } else { //Before first row
                        currentRow = 0;
                        rowStat = 0; //Row status befor first
                    }
                }
            } else { //Read the data
                if(iMode == 3/*FETCH_ABSOLUTE*/) {
                    currentRow = nRows;
                } else {
                    currentRow += nRows;
                }
            }
            if (fetch) {
                // A relative move of 0 is a refresh of the current row, so the cache is told to
                // reload that row rather than only add rows.
                cache.flush(this, iMode == 4/*FETCH_RELATIVE*/ && nRows == 0);
            }
        } catch (Exception ex) {
            // Every failure, IOException included, is rethrown as an SQLException carrying only
            // the original exception's text.
            throw new SQLException(ex.toString());
        }
        // A row is valid only when the cursor is off the before-first position and the status is
        // not after-last or insert-row.
        return currentRow != 0 && rowStat >= 0;
    }

    /**
     * Free up resources.
     * @throws Throwable If a database error occurs.
     */
    protected void finalize() throws Throwable {
        close();
    }

    /**
     * Finds the column with the named column label.
     * @param sColLabel The column label
     * @return The column index.
     * @throws SQLException If no column was found.
     */
    public int findColumn(String sColLabel) throws SQLException {
        IDSColumn[] coli = columns;
        for (int i = 1; i < coli.length; i++) {
            // Matching ignores case, and the first match wins when names repeat. A null label
            // matches nothing and ends in the S0022 error.
            if (coli[i].szColName.equalsIgnoreCase(sColLabel)) {
                return i;
            }
        }
        throw new SQLException("[IDS JDBC Driver]Column not found", "S0022");
    }

    /**
     * Moves the cursor to the first row in this ResultSet object.
     * @return true if the cursor is on a valid row; false if there are no rows in the result set
     * @throws SQLException If a database error occurs.
     */
    public boolean first() throws SQLException {
        return absolute(1);
    }

    /**
     * Gets an array of data at the column index.
     * @param iCol The column index.
     * @return An array of data.
     * @throws SQLException If a database error occurs.
     */
    public java.sql.Array getArray(int iCol) throws SQLException {
        throw IDSSocket.noSupport(Types.ARRAY);
    }

    /**
     * Gets an array of data at the column name.
     * @param sColName The column name.
     * @return An array of data.
     * @throws SQLException If a database error occurs.
     */
    public java.sql.Array getArray(String sColName) throws SQLException {
        throw IDSSocket.noSupport(Types.ARRAY);
    }

    /**
     * Gets an ASCII output stream at the column index.
     * @param iCol The column index.
     * @return An InputStream.
     * @throws SQLException If a database error occurs.
     */
    public InputStream getAsciiStream(int iCol) throws SQLException {
        byte[] bu = getBytes(iCol);
        return bu == null ? null : getStream(iCol, bu, 1);
    }

    /**
     * Gets an ASCII output stream at the column name.
     * @param sCol The column name.
     * @return An InputStream.
     * @throws SQLException If a database error occurs.
     */
    public InputStream getAsciiStream(String sCol) throws SQLException {
        return getAsciiStream(findColumn(sCol));
    }

    public BigDecimal getBigDecimal(int iCol) throws SQLException {
        // A scale of -1 keeps the value's own scale.
        return getBigDecimal(iCol, -1);
    }

    public BigDecimal getBigDecimal(int iCol, int iScale) throws SQLException {
        String result = getValue(iCol);
        if(result == null) {
            return null;
        }
        if(iScale < 0) {
            return new BigDecimal(result);
        }
        // The value is rescaled with the statement's rounding mode.
        return new BigDecimal(result).setScale(iScale, stmt.roundMode);
    }

    public BigDecimal getBigDecimal(String sCol) throws SQLException {
        return getBigDecimal(findColumn(sCol));
    }

    public BigDecimal getBigDecimal(String sCol, int iScale) throws SQLException {
        return getBigDecimal(findColumn(sCol), iScale);
    }

    /**
     * Gets a binary stream at the column index.
     * @param iCol The column index.
     * @return An InputStream.
     * @throws SQLException If a database error occurs.
     */
    public InputStream getBinaryStream(int iCol) throws SQLException {
        byte[] bu = getBytes(iCol);
        return bu == null ? null : getStream(iCol, bu, 0);
    }

    /**
     * Gets a binary stream at the column name.
     * @param sCol The column name.
     * @return An InputStream.
     * @throws SQLException If a database error occurs.
     */
    public InputStream getBinaryStream(String sCol) throws SQLException {
        return getBinaryStream(findColumn(sCol));
    }

    public Blob getBlob(int iCol) throws SQLException {
        throw IDSSocket.noSupport(Types.BLOB);
    }

    public Blob getBlob(String sCol) throws SQLException {
        throw IDSSocket.noSupport(Types.BLOB);
    }

    public boolean getBoolean(int iCol) throws SQLException {
        String result = getValue(iCol);
        // SQL NULL is false. Any value whose first character is not '0' is true, so "-1" is true
        // and "0.5" is false.
        return result != null && result.charAt(0) != '0';
    }

    public boolean getBoolean(String sCol) throws SQLException {
        return getBoolean(findColumn(sCol));
    }

    public byte getByte(int iCol) throws SQLException {
        String result = getValue(iCol);
        // The value is parsed as an int and then narrowed, so "300" becomes 44. Text that is not
        // an integer throws NumberFormatException.
        return (byte)(result == null ? 0 : Integer.parseInt(result));
    }

    public byte getByte(String sCol) throws SQLException {
        return getByte(findColumn(sCol));
    }

    public byte[] getBytes(int iCol) throws SQLException {
        IDSColumn[] coli = columns;
        // Record the column for wasNull before any lookup.
        lastColumn = iCol;
        IDSColumn col = coli[iCol]; //Let this throw an NPE if it was closed.
        byte[] bu = col.binary;
        // A long value is fetched on demand only when there is no cache, nothing was read yet, the
        // scale is negative, and the type is LONGVARCHAR or LONGVARBINARY.
        if(bu == null && cache == null && col.ibScale < 0
                && (col.fSqlType == Types.LONGVARCHAR ||
                col.fSqlType == Types.LONGVARBINARY)) {
            //Fetch the long value.
            try {
                synchronized(stmt.lock) {
                    stmt.request(66);
                    stmt.sendInt(iCol);
                    stmt.verify(200);
                    // Any reply other than -1 leaves bu null, which reads as SQL NULL. A value
                    // that is fetched is kept in the column, so the next call does not go back to
                    // the server.
                    if(stmt.readInt() == -1) {
                        bu = stmt.readArray();
                        col.binary = bu;
                    }
                }
            } catch (IOException ioe) {
                stmt.onIOException(ioe);
            }
        }
        return bu;
    }

    public byte[] getBytes(String sCol) throws SQLException {
        return getBytes(findColumn(sCol));
    }

    public Reader getCharacterStream(int iCol) throws SQLException {
        InputStream stream = getAsciiStream(iCol);
        return stream == null ? null : new InputStreamReader(stream);
    }

    public Reader getCharacterStream(String sCol) throws SQLException {
        return getCharacterStream(findColumn(sCol));
    }

    public Clob getClob(int iCol) throws SQLException {
        throw IDSSocket.noSupport(Types.CLOB);
    }

    public Clob getClob(String sCol) throws SQLException {
        throw IDSSocket.noSupport(Types.CLOB);
    }

    /**
     * Gets the column count.
     * @return The column count in this ResultSet object.
     */
    public int getColumnCount() {
        return columns.length - 1;
    }

    /**
     * Gets the column name at the column index.
     * @param iCol The column index.
     * @return The column name in this ResultSet object.
     */
    public String getColumnName(int iCol) {
        return columns[iCol].szColName;
    }

    /**
     * Gets the SQL type at the column index.
     * @param iCol The column index.
     * @return The column SQL type in this ResultSet object.
     */
    public int getColumnType(int iCol) {
        return IDSRSMetaData.toJDBCType(columns[iCol].fSqlType);
    }

    /**
     * Gets the SQL type at the column name.
     * @param column The column name.
     * @return The column SQL type in this ResultSet object.
     */
    public int getColumnType(String column) throws SQLException {
        return getColumnType(findColumn(column));
    }

    /**
     * Gets the SQL type name at the column index.
     * @param iCol The column index.
     * @return The column SQL type name in this ResultSet object.
     */
    public String getColumnTypeName(int iCol) {
        // The table is indexed by the raw server type's offset from Types.BIT, so BIT maps to
        // entry 0. The JDBC-mapped type is not used here.
        return IDSRSMetaData.typeNames[columns[iCol].fSqlType - Types.BIT];
    }

    /**
     * Gets the SQL type name at the column name.
     * @param sColName The column name.
     * @return The SQL type name of the column.
     * @throws SQLException If column not found.
     */
    public String getColumnTypeName(String sColName) throws SQLException {
        return getColumnTypeName(findColumn(sColName));
    }

    /**
     * Gets the concurrency mode of this ResultSet object or statement
     * @return the concurrency type, either ResultSet.CONCUR_READ_ONLY or ResultSet.CONCUR_UPDATABLE
     * @throws SQLException If a database error occurs
     */
    public int getConcurrency() throws SQLException {
        return stmt.rsConc;
    }

    /**
     * Gets the name of the SQL cursor used by this ResultSet object.
     * @return The name of the cursor.
     * @throws SQLException If a database access error occurs.
     */
    public String getCursorName() throws SQLException {
        try {
            synchronized(stmt.lock) {
                stmt.request(35);
                stmt.verify(200);
                // The name is asked of the server on every call and stored on the statement.
                stmt.cursorName = stmt.readString();
            }
        } catch (IOException ioe) {
            stmt.onIOException(ioe);
        }
        return stmt.cursorName;
    }

    /**
     * Get the date at the column index.
     * @param iCol The column index.
     * @return A date object from the object representation in the column.
     * @throws SQLException If a database error occurs.
     */
    public Date getDate(int iCol) throws SQLException {
        String dat = getDateTime(iCol, true);
        if (dat == null) {
            return null;
        }
        return Date.valueOf(dat);
    }

    public Date getDate(int iCol, Calendar cal) throws SQLException {
        Date dat = getDate(iCol);
        if (dat == null) {
            return null;
        }
        // The value is read in the calendar's zone rather than the default one.
        long ms = dat.getTime() + TimeZone.getDefault().getOffset(dat.getTime()) -
                cal.getTimeZone().getOffset(dat.getTime());
        return new Date(ms);
    }

    public Date getDate(String sCol) throws SQLException {
        return getDate(findColumn(sCol));
    }

    public Date getDate(String sCol, Calendar cal) throws SQLException {
        return getDate(findColumn(sCol), cal);
    }

    /**
     * Gets the date portion of a timestamp when the flag is true, otherwise the time portion.
     * Values of other types are returned unchanged.
     * @param iCol The column index.
     * @param bDate true for getDate() type, false for getTime() type.
     * @return The date or time string, or null.
     * @throws SQLException If a database error occurs.
     */
    protected String getDateTime(int iCol, boolean bDate) throws SQLException {
        String dat = getValue(iCol);
        if (dat != null && getColumnType(iCol) == Types.TIMESTAMP) {
            // The separator before the hour sits three characters before the first ':'. For
            // "YYYY-MM-DD hh:mm:ss.f" the ':' is at index 13, so iPos is 10. The date is then
            // substring(0, 10) and the time is substring(11, 19), which is "hh:mm:ss". Fractional
            // seconds are dropped.
            int iPos = dat.indexOf(':') - 3; //Position of the separator before the hour
            int iLen = dat.length();
            // If there is no ':' then iPos is -4. If fewer than 8 characters follow the separator,
            // the value cannot be split, so both cases are rejected.
            if (iPos < 8 || iPos + 9 > iLen) {
                throw new SQLException("Unknown TIMESTAMP format: " + dat);
            }
            return bDate ? dat.substring(0, iPos) : dat.substring(iPos + 1, iPos + 9);
        }
        return dat;
    }

    /**
     * Gets the default concurrency mode for new ResultSets.
     * @return The default concurrency.
     */
    public static int getDefaultConcurrency() {
        return defConc;
    }

    /**
     * Gets the default type for new ResultSets.
     * @return The default type.
     */
    public static int getDefaultType() {
        return defType;
    }

    public double getDouble(int iCol) throws SQLException {
        String result = getValue(iCol);
        if(result == null) {
            return 0;
        }
        return Double.valueOf(result).doubleValue();
    }

    public double getDouble(String sCol) throws SQLException {
        return getDouble(findColumn(sCol));
    }

    /**
     * Gets the fetch direction of this ResultSet object.
     * @return The fetch direction of the parent statement.
     * @throws SQLException If a database error occurs.
     */
    public int getFetchDirection() throws SQLException {
        return stmt.getFetchDirection();
    }

    /**
     * Gets the fetch size or the number of rows to fetch at a time from the database when more rows are needed for a ResultSet object.
     * @return the number of rows to fetch
     * @throws SQLException If a database error occurs.
     */
    public int getFetchSize() throws SQLException {
        return stmt.getFetchSize();
    }

    /**
     * Gets the float at the column index.
     * @param iCol The column index.
     * @return  The column value as float in this ResultSet object
     * @throws SQLException If a database error occurs.
     */
    public float getFloat(int iCol) throws SQLException {
        String result = getValue(iCol);
        if(result == null) {
            return 0;
        }
        return Float.valueOf(result).floatValue();
    }

    public float getFloat(String sCol) throws SQLException {
        return getFloat(findColumn(sCol));
    }

    public int getInt(int iCol) throws SQLException {
        String result = getValue(iCol);
        return result == null ? 0 : Integer.parseInt(result);
    }

    public int getInt(String sCol) throws SQLException {
        return getInt(findColumn(sCol));
    }

    public long getLong(int iCol) throws SQLException {
        String result = getValue(iCol);
        return result == null ? 0 : Long.parseLong(result);
    }

    public long getLong(String sCol) throws SQLException {
        return getLong(findColumn(sCol));
    }

    public java.sql.ResultSetMetaData getMetaData() throws SQLException {
        if(stmt == null) {
            onClosed();
        }
        return new IDSRSMetaData(this);
    }

    /**
     * Gets the object at the specified column index.
     * @param iCol The column index.
     * @throws SQLException If a database error occurs.
     */
    public Object getObject(int iCol) throws SQLException {
        Object result;
        if(stmt == null) {
            onClosed();
        }
        // Reading an object requires a valid row: not before the first, after the last, or on the
        // insert row.
        if( currentRow == 0 || rowStat < 0) {
            throw new SQLException("Row not valid");
        }
        // This switches on the JDBC-mapped type, not the raw server type.
        switch(getColumnType(iCol)) {
        case Types.BIT:
            result = new Boolean(getBoolean(iCol));
            break;
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
            result = new Integer(getInt(iCol));
            break;
        case Types.BIGINT:
            result = new Long(getLong(iCol));
            break;
        case Types.FLOAT:
        case Types.DOUBLE:
            result = new Double(getDouble(iCol));
            break;
        case Types.REAL:
            result = new Float(getFloat(iCol));
            break;
        case Types.NUMERIC:
        case Types.DECIMAL:
            return getBigDecimal(iCol);
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
            return getString(iCol);
        case Types.DATE:
            return getDate(iCol);
        case Types.TIME:
            return getTime(iCol);
        case Types.TIMESTAMP:
            return getTimestamp(iCol);
        case Types.ARRAY:
            return getArray(iCol);
        case Types.BLOB:
            return getBlob(iCol);
        case Types.CLOB:
            return getClob(iCol);
        case Types.REF:
            return getRef(iCol);
        default:
            return getBytes(iCol);
        }
        // Only the primitive cases reach this point. Their getters return 0 or false for SQL NULL,
        // so wasNull turns those into null. The other cases return directly because their getters
        // already yield null.
        if(wasNull()) {
            result = null;
        }
        return result;
    }

    /**
     * Gets the objet at the specified column index using the specified custom type map.
     * This method is not supported.
     * @param iCol The column index.
     * @param map The mapping of SQL type names to Java classes.
     * @throws SQLException Operation not supported.
     */
    public Object getObject(int iCol, java.util.Map map) throws SQLException {
        throw IDSSocket.noSupport(0);
    }

    public Object getObject(String sCol) throws SQLException {
        return getObject(findColumn(sCol));
    }

    public Object getObject(String sCol, java.util.Map map) throws SQLException {
        throw IDSSocket.noSupport(0);
    }

    /**
     * Gets the precision at the column index.
     * @param iCol The column index.
     */
    public int getPrecision(int iCol) {
        return columns[iCol].cbColDef;
    }

    public int getPrecision(String sCol) throws SQLException {
        return getPrecision(findColumn(sCol));
    }

    public Ref getRef(int iCol) throws SQLException {
        throw IDSSocket.noSupport(Types.REF);
    }

    public Ref getRef(String sCol) throws SQLException {
        throw IDSSocket.noSupport(Types.REF);
    }

    /**
     * Gets the current row index.
     * @return The current row index.
     * @throws SQLException If a database error occurs.
     */
    public int getRow() throws SQLException {
        // This is 0 when after the last row or on the insert row, since both have a negative
        // status.
        return rowStat  < 0 ? 0 : currentRow;
    }

    /**
     * Gets the scale at the column index.
     * @param iCol The column index.
     */
    public int getScale(int iCol) {
        return columns[iCol].ibScale;
    }

    public int getScale(String sCol) throws SQLException {
        return getScale(findColumn(sCol));
    }

    public short getShort(int iCol) throws SQLException {
        String result = getValue(iCol);
        return (short)(result == null ? 0 : Integer.parseInt(result));
    }

    public short getShort(String sCol) throws SQLException {
        return getShort(findColumn(sCol));
    }

    /**
     * Gets the statement associated with this result set.
     * @return A reference to the statement that produced this ResultSet object.
     */
    public Statement getStatement() throws SQLException {
        return stmt;
    }

    /**
     * Gets an InputStream over the column data, continued from the server when there is no cache.
     * @param iCol The column index.
     * @param buff The byte array for this stream.
     * @param iFlags The flags passed to the stream controlling the behaviour.
     * @return InputStream.
     */
    protected InputStream getStream(int iCol, byte[] buff, int iFlags) throws SQLException {
        int remain;
        // Ascii and Unicode streams (flags 1 and 2) over binary columns get the extra 0x04
        // formatting flag. Binary streams (flag 0) never do.
        if(iFlags != 0 && columns[iCol].isBinary()) {
            iFlags |= 0x04; //Additional formatting for Ascii/Unicode streams containing binary data
        }
        // With a cache the whole value is already in buff, so the stream needs no server
        // connection and has nothing remaining.
        if(cache != null) {
            return new IDSStream(null, buff, 0, iFlags);
        }
        try {
            synchronized(stmt.lock) {
                stmt.request(66);
                // The same request code as the long-value fetch in getBytes is used here, but the
                // negated index asks for stream continuation instead.
                stmt.sendInt(-iCol);
                // The statement is handed to the stream only when verify reports more data to
                // follow, and remain is the count still to come.
                boolean bContinue = stmt.verify(204);
                remain = stmt.readInt();
                return new IDSStream(bContinue ? stmt : null, buff, remain, iFlags);
            }
        } catch(IOException ioe) {
            stmt.onIOException(ioe);
        }
        // This is reached only when onIOException returns instead of throwing.
        return null;
    }

    public String getString(int iCol) throws SQLException {
        if(stmt == null) {
            onClosed();
        }
        byte[] b = getBytes(iCol);
        if(b == null) {
            return null;
        }
        //Chech if formated
        IDSColumn col = columns[iCol];
        // The string form is cached per column until the next fetch clears it.
        if(col.szValue != null) {
            return col.szValue;
        }
        if(!col.isBinary()) {
            //If server encoding was requested, decode the value.
            if(stmt.encoder != null) {
                try {
                    return col.szValue = new String(b, stmt.encoder);
                } catch (IOException ex) {
                    stmt.onIOException(ex);
                }
            } else {
                return col.szValue = Socket.newString(b);
            }
        }
        // Binary columns come back as uppercase hex with two characters per byte, for example
        // {0x0A, 0xFF} gives "0AFF".
        return col.szValue = hexString(b);
    }

    public String getString(String sCol) throws SQLException {
        return getString(findColumn(sCol));
    }

    public Time getTime(int iCol) throws SQLException {
        String dat = getDateTime(iCol, false);
        if (dat == null) {
            return null;
        }
        return Time.valueOf(dat);
    }

    public Time getTime(int iCol, Calendar cal) throws SQLException {
        Time tim = getTime(iCol);
        if (tim == null) {
            return null;
        }
        long ms = tim.getTime() + TimeZone.getDefault().getOffset(tim.getTime()) -
                cal.getTimeZone().getOffset(tim.getTime());
        return new Time(ms);
    }

    public Time getTime(String sCol) throws SQLException {
        return getTime(findColumn(sCol));
    }

    public Time getTime(String sCol, Calendar cal) throws SQLException {
        return getTime(findColumn(sCol), cal);
    }

    /**
     * Gets a timestamp object with milliseconds if present.
     * @param iCol The column index.
     * @throws SQLException If a database error occurs.
     */
    public Timestamp getTimestamp(int iCol) throws SQLException {
        String result = getValue(iCol);
        if(result == null) {
            return null;
        }
        return Timestamp.valueOf(result);
    }

    public Timestamp getTimestamp(int iCol, Calendar cal) throws SQLException {
        Timestamp stamp = getTimestamp(iCol);
        if (stamp == null) {
            return null;
        }
        long ms = stamp.getTime() + TimeZone.getDefault().getOffset(stamp.getTime()) -
                cal.getTimeZone().getOffset(stamp.getTime());
        return new Timestamp(ms);
    }

    public Timestamp getTimestamp(String sCol) throws SQLException {
        return getTimestamp(findColumn(sCol));
    }

    public Timestamp getTimestamp(String sCol, Calendar cal) throws SQLException {
        return getTimestamp(findColumn(sCol), cal);
    }

    /**
     * Gets the type for this ResultSet object.
     * @return The type for this ResultSet (FORWARD_ONLY, SCROLL_INSENSITIVE, SCROLL_SENSITIVE).
     * @throws SQLException If a database error occurs.
     */
    public int getType() throws SQLException {
        return stmt.rsType;
    }

    /**
     * Gets Unicode stream at the column index.
     * @param iCol The column index.
     * @return The InputStream with multibyte chars. <br>
     */
    public InputStream getUnicodeStream(int iCol) throws SQLException {
        byte[] b = getBytes(iCol);
        return b == null ? null : getStream(iCol, b, 2);
    }

    /**
     * Gets Unicode stream at the column name.
     */
    public InputStream getUnicodeStream(String sCol) throws SQLException {
        return getUnicodeStream(findColumn(sCol));
    }

    /**
     * Gets the column value as a String regardless of the underlying data type.
     * @param iCol The column index.
     * @return The String value in the column.
     */
    protected String getValue(int iCol) {
        IDSColumn[] coli = columns;
        lastColumn = iCol;
        IDSColumn col = coli[iCol]; //Let this throw an NPE if it was closed.
        if(col.szValue != null) {
            return col.szValue;
        }
        // This converts only bytes already read, with Socket.newString and no statement encoder.
        // It does not issue the long-value request that getBytes makes.
        return (col.binary == null) ? null :
                (col.szValue = Socket.newString(col.binary));
    }

    /**
     * The resultset does not store warnings, so defer to the parent.
     * @throws SQLException If a database error occurs.
     */
    public SQLWarning getWarnings() throws SQLException {
        return stmt.getWarnings();
    }

    /**
     * Gets a string representation of binary data.
     * @param buff The byte array to generate the hex string from.
     * @return A string with the hex representation.
     */
    protected static String hexString(byte[] buff) {
        int b;
        int iPos1 = buff.length * 2;
        int iPos2 = buff.length;
        char[] c = new char[iPos2 * 2];
        // The array is filled from the end, low nibble first and then high nibble, so each byte
        // appears high nibble first in the string.
        while (iPos2 > 0) {
            // The mask keeps negative bytes in 0..255, so byte -1 becomes 255 and maps to "FF"
            // rather than a negative table index.
            b = (buff[--iPos2]) & 0xFF;
            c[--iPos1] = hexTable.charAt(b & 0x0F);
            c[--iPos1] = hexTable.charAt(b >> 4);
        }
        return new String(c);
    }

    /**
     * Moves to the insert row and inserts it.
     * @throws SQLException If a database error occurs.
     */
    public void insertRow() throws SQLException {
        moveToInsertRow();
        // The cursor stays on the insert row afterwards, and moveToCurrentRow leaves it.
        prep.execute(8);
    }

    public boolean isAfterLast() throws SQLException {
        return rowStat < 0;
    }

    public boolean isBeforeFirst() throws SQLException {
        return currentRow == 0 && rowStat == 0;
    }

    /**
     * Checks whether the cursor is on the first row.
     * @throws SQLException If a database error occurs.
     */
    public boolean isFirst() throws SQLException {
        return currentRow == 1 && rowStat >= 0;
    }

    /**
     * Checks whether the cursor is on the last row. If the rowcount is unknown it has to be updated before the user understands that this is the last row.
     * @throws SQLException If a database error occurs.
     */
    public boolean isLast() throws SQLException {
        // A currentRow of -1 means last() landed without a server row number. Otherwise the row is
        // last only once the row count is known, where nRows of 0 means unknown.
        return rowStat >= 0 && (currentRow == -1 ||
                currentRow == nRows && nRows > 0);
    }

    public boolean isNullable(int iCol) {
        return columns[iCol].fNullable != 0;
    }

    public boolean isNullable(String sCol) throws SQLException {
        return isNullable(findColumn(sCol));
    }

    public boolean last() throws SQLException {
        return absolute(-1);
    }

    /**
     * Move to the row previously remembered before issuing moveToInsertRow.
     * @throws SQLException If a database error occurs.
     */
    public void moveToCurrentRow() throws SQLException {
        // -2 and -3 are the two insert-row states set by moveToInsertRow. Any other status means
        // the cursor is not on the insert row, and nothing moves.
        if(rowStat == -2) {
            absolute(currentRow);
        } else if(rowStat == -3) {
            afterLast();
        }
    }

    /**
     * Move to the insert row.
     * @throws SQLException If a database error occurs.
     */
    public void moveToInsertRow() throws SQLException {
        // A second call while already on the insert row must not overwrite the remembered
        // position.
        if(rowStat > -2) {
            // Any row status of 0 or more, including before-first, becomes -2, which
            // moveToCurrentRow restores with absolute(currentRow). Only an after-last cursor
            // becomes -3.
            boolean done = rowStat >= 0;
            // Moving the server cursor past the end leaves currentRow unchanged, so the row to
            // return to is kept. The status is set only afterwards, because fetch overwrites
            // rowStat.
            relative(Integer.MIN_VALUE);
            rowStat = done ? -2 : -3;
        }
    }

    public boolean next() throws SQLException {
        if(stmt == null) {
            onClosed();
        }
        // Once the cursor is after the last row or on the insert row, this returns false without a
        // server round trip.
        return rowStat < 0 ? false : fetch(4/*FETCH_RELATIVE*/, 1);
    }

    protected void onClosed() throws SQLException {
        throw new SQLException("ResultSet is closed.");
    }

    public boolean previous() throws SQLException {
        return fetch(4/*FETCH_RELATIVE*/, -1);
    }

    /**
     * REfetches the current row from the database.
     * @throws SQLException If a database error occurs.
     */
    public void refreshRow() throws SQLException {
        checkInsRow();
        relative(0);
    }

    public boolean relative(int iPos) throws SQLException {
        // Refreshing while not on a row returns false without fetching. Otherwise a relative move
        // of 0 refetches the current row.
        if(iPos == 0 && getRow() == 0) {
            return false;
        }
        return fetch(4/*FETCH_RELATIVE*/, iPos);
    }

    /**
     * @throws SQLException If a database error occurs.
     */
    public boolean rowDeleted() throws SQLException {
        return rowStat == 1;
    }

    /**
     * @throws SQLException If a database error occurs.
     */
    public boolean rowInserted() throws SQLException {
        return rowStat == 4;
    }

    /**
     * @throws SQLException If a database error occurs.
     */
    public boolean rowUpdated() throws SQLException {
        return rowStat == 2;
    }

    /**
     * Sets the default concurrency of the ResultSets produced from Connection statements.
     * @param iConc The concurrency flag.
     */
    public static void setDefaultConcurrency(int iConc) {
        defConc = iConc;
    }

    /**
     * Sets the default type of the ResultSets produced from Statement.
     * @param iType The type flag.
     */
    public static void setDefaultType(int iType) {
        defType = iType;
    }

    /**
     * @throws SQLException If a database error occurs.
     */
    public void setFetchDirection(int iDirection) throws SQLException {
        stmt.setFetchDirection(iDirection);
    }

    /**
     * @throws SQLException If a database error occurs.
     */
    public void setFetchSize(int rows) throws SQLException {
        stmt.setFetchSize(rows);
    }

    public void updateAsciiStream(int columnIndex,
            java.io.InputStream x,
            int length) throws java.sql.SQLException {
        prep.setAsciiStream(columnIndex, x, length);
    }

    public void updateAsciiStream(String columnName,
            java.io.InputStream x,
            int length) throws java.sql.SQLException {
        updateAsciiStream(findColumn(columnName), x, length);
    }

    public void updateBigDecimal(int columnIndex,
            java.math.BigDecimal x) throws java.sql.SQLException {
        prep.setBigDecimal(columnIndex, x);
    }

    public void updateBigDecimal(String columnName,
            java.math.BigDecimal x) throws java.sql.SQLException {
        updateBigDecimal(findColumn(columnName), x);
    }

    public void updateBinaryStream(int columnIndex,
            java.io.InputStream x,
            int length) throws java.sql.SQLException {
        prep.setBinaryStream(columnIndex, x, length);
    }

    public void updateBinaryStream(String columnName,
            java.io.InputStream x,
            int length) throws java.sql.SQLException {
        updateBinaryStream(findColumn(columnName), x, length);
    }

    /**
     * @throws SQLException If a database error occurs.
     */
    public void updateBoolean(int iCol, boolean x) throws SQLException {
        prep.setBoolean(iCol, x);
    }

    public void updateBoolean(String sCol, boolean x) throws SQLException {
        updateBoolean(findColumn(sCol), x);
    }

    public void updateByte(int iCol, byte x) throws SQLException {
        prep.setByte(iCol, x);
    }

    public void updateByte(String sCol, byte x) throws SQLException {
        updateByte(findColumn(sCol), x);
    }

    /**
     * @param iCol The column index.
     * @param x The bytes to store.
     * @throws SQLException If a database error occurs.
     */
    public void updateBytes(int iCol, byte[] x) throws SQLException {
        prep.setBytes(iCol, x);
    }

    public void updateBytes(String sCol, byte[] x) throws SQLException {
        updateBytes(findColumn(sCol), x);
    }

    public void updateCharacterStream(int columnIndex,
            java.io.Reader x,
            int length) throws java.sql.SQLException {
        prep.setCharacterStream(columnIndex, x, length);
    }

    public void updateCharacterStream(String columnName,
            java.io.Reader reader,
            int length) throws java.sql.SQLException {
        updateCharacterStream(findColumn(columnName), reader, length);
    }

    public void updateDate(int columnIndex,
            java.sql.Date x) throws java.sql.SQLException {
        prep.setDate(columnIndex, x);
    }

    public void updateDate(String columnName,
            java.sql.Date x) throws java.sql.SQLException {
        updateDate(findColumn(columnName), x);
    }

    /**
     * @param iCol The column index.
     * @param dVal The data to store at the column index.
     * @throws SQLException If a database error occurs.
     */
    public void updateDouble(int iCol, double dVal) throws SQLException {
        prep.setDouble(iCol, dVal);
    }

    public void updateDouble(String sCol, double dVal) throws SQLException {
        updateDouble(findColumn(sCol), dVal);
    }

    /**
     * @param iCol The column index.
     * @param fVal The value to set tto the column.
     * @throws SQLException If a database error occurs.
     */
    public void updateFloat(int iCol, float fVal) throws SQLException {
        prep.setFloat(iCol, fVal);
    }

    public void updateFloat(String sCol, float fVal) throws SQLException {
        updateFloat(findColumn(sCol), fVal);
    }

    /**
     * @param iCol The column index.
     * @param iVal The data to store at the column index.
     * @throws SQLException If a database error occurs.
     */
    public void updateInt(int iCol, int iVal) throws SQLException {
        prep.setInt(iCol, iVal);
    }

    public void updateInt(String sCol, int iVal) throws SQLException {
        updateInt(findColumn(sCol), iVal);
    }

    /**
     * @param iCol The column index.
     * @param lVal The data to store at the column index.
     * @throws SQLException If a database error occurs.
     */
    public void updateLong(int iCol, long lVal) throws SQLException {
        prep.setLong(iCol, lVal);
    }

    public void updateLong(String sCol, long lVal) throws SQLException {
        updateLong(findColumn(sCol), lVal);
    }

    /**
     * @param iCol The column index.
     * @throws SQLException If a database error occurs.
     */
    public void updateNull(int iCol) throws SQLException {
        // The NULL is sent with the column's JDBC-mapped type.
        prep.setNull(iCol, getColumnType(iCol));
    }

    public void updateNull(String sCol) throws SQLException {
        updateNull(findColumn(sCol));
    }

    /**
     * @param iCol The column index.
     * @param oVal The value to set to the column index.
     * @throws SQLException If a database error occurs.
     */
    public void updateObject(int iCol, Object oVal) throws SQLException {
        prep.setObject(iCol, oVal);
    }

    /**
     * @param iCol The column index.
     * @param oVal The value to set tto the column index.
     * @param iScale The scale of the number.
     * @throws SQLException If a database error occurs.
     */
    public void updateObject(int iCol, Object oVal, int iScale) throws
            SQLException {
        // The scale is applied only to BigDecimal values, and other objects ignore it.
        if (oVal instanceof BigDecimal) {
            prep.setObject(iCol, oVal, Types.DECIMAL, iScale);
        } else {
            prep.setObject(iCol, oVal);
        }
    }

    public void updateObject(String sCol, Object oVal) throws SQLException {
        updateObject(findColumn(sCol), oVal);
    }

    public void updateObject(String sCol, Object oVal, int iScale) throws SQLException {
        updateObject(findColumn(sCol), oVal, iScale);
    }

    /**
     * @throws SQLException If a database error occurs.
     */
    public void updateRow() throws SQLException {
        checkInsRow();
        if (cache != null) {
            cache.anchor(prep);
        }
        prep.execute(6);
        // rowUpdated reads this status.
        rowStat = 2; //Updated
    }

    /**
     * @param iCol The column index.
     * @param iVal The data to store at the column index.
     * @throws SQLException If a database error occurs.
     */
    public void updateShort(int iCol, short iVal) throws SQLException {
        prep.setShort(iCol, iVal);
    }

    public void updateShort(String sCol, short iVal) throws SQLException {
        updateShort(findColumn(sCol), iVal);
    }

    /**
     * @param iCol The column index.
     * @param sVal The data to set tto the column index.
     * @throws SQLException If a database error occurs.
     */
    public void updateString(int iCol, String sVal) throws SQLException {
        prep.setString(iCol, sVal);
    }

    public void updateString(String sCol, String sVal) throws SQLException {
        updateString(findColumn(sCol), sVal);
    }

    /**
     * @param iCol The column index.
     * @param timVal The time to set to the column index.
     * @throws SQLException If a database error occurs.
     */
    public void updateTime(int iCol, Time timVal) throws SQLException {
        prep.setTime(iCol, timVal);
    }

    public void updateTime(String sCol, Time tim) throws SQLException {
        updateTime(findColumn(sCol), tim);
    }

    /**
     * @param iCol The column index.
     * @param stamp The timestamp to store at the column.
     * @throws SQLException If a database error occurs.
     */
    public void updateTimestamp(int iCol, Timestamp stamp) throws SQLException {
        prep.setTimestamp(iCol, stamp);
    }

    public void updateTimestamp(String sCol, Timestamp stamp) throws
            SQLException {
        updateTimestamp(findColumn(sCol), stamp);
    }

    public boolean wasNull() throws SQLException {
        // lastColumn starts at 0, whose slot is never filled, so this is meaningful only after a
        // getter has run.
        return columns[lastColumn].binary == null;
    }

    /** Resultset type: Forward only. */
    public final static int TYPE_FORWARD_ONLY      = 1003;
    /** Resultset type: Scroll insensitive. */
    public final static int TYPE_SCROLL_INSENSITIVE = 1004;
    /** Resultset type: Scroll sensitive. */
    public final static int TYPE_SCROLL_SENSITIVE = 1005;
    /** Resultset Concurrency: Read-Only. */
    public final static int CONCUR_READ_ONLY = 1007;
    /** Resultset Concurrency: Updatable. */
    public final static int CONCUR_UPDATABLE = 1008;

    // JDBC 3 and 4 members, which this driver predates.
    public <T> T getObject(String p1, Class<T> p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public <T> T getObject(int p1, Class<T> p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public <T> T unwrap(Class<T> p1) throws SQLException { throw IDSSocket.noSupport(0); }
    public String getNString(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
    public String getNString(int p1) throws SQLException { throw IDSSocket.noSupport(0); }
    public boolean isClosed() throws SQLException { throw IDSSocket.noSupport(0); }
    public boolean isWrapperFor(Class<?> p1) throws SQLException { throw IDSSocket.noSupport(0); }
    public int getHoldability() throws SQLException { throw IDSSocket.noSupport(0); }
    public java.io.Reader getNCharacterStream(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
    public java.io.Reader getNCharacterStream(int p1) throws SQLException { throw IDSSocket.noSupport(0); }
    public java.net.URL getURL(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
    public java.net.URL getURL(int p1) throws SQLException { throw IDSSocket.noSupport(0); }
    public java.sql.NClob getNClob(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
    public java.sql.NClob getNClob(int p1) throws SQLException { throw IDSSocket.noSupport(0); }
    public java.sql.RowId getRowId(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
    public java.sql.RowId getRowId(int p1) throws SQLException { throw IDSSocket.noSupport(0); }
    public java.sql.SQLXML getSQLXML(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
    public java.sql.SQLXML getSQLXML(int p1) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateArray(String p1, java.sql.Array p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateArray(int p1, java.sql.Array p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateAsciiStream(String p1, java.io.InputStream p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateAsciiStream(String p1, java.io.InputStream p2, long p3) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateAsciiStream(int p1, java.io.InputStream p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateAsciiStream(int p1, java.io.InputStream p2, long p3) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateBinaryStream(String p1, java.io.InputStream p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateBinaryStream(String p1, java.io.InputStream p2, long p3) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateBinaryStream(int p1, java.io.InputStream p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateBinaryStream(int p1, java.io.InputStream p2, long p3) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateBlob(String p1, java.io.InputStream p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateBlob(String p1, java.io.InputStream p2, long p3) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateBlob(String p1, java.sql.Blob p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateBlob(int p1, java.io.InputStream p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateBlob(int p1, java.io.InputStream p2, long p3) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateBlob(int p1, java.sql.Blob p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateCharacterStream(String p1, java.io.Reader p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateCharacterStream(String p1, java.io.Reader p2, long p3) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateCharacterStream(int p1, java.io.Reader p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateCharacterStream(int p1, java.io.Reader p2, long p3) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateClob(String p1, java.io.Reader p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateClob(String p1, java.io.Reader p2, long p3) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateClob(String p1, java.sql.Clob p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateClob(int p1, java.io.Reader p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateClob(int p1, java.io.Reader p2, long p3) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateClob(int p1, java.sql.Clob p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateNCharacterStream(String p1, java.io.Reader p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateNCharacterStream(String p1, java.io.Reader p2, long p3) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateNCharacterStream(int p1, java.io.Reader p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateNCharacterStream(int p1, java.io.Reader p2, long p3) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateNClob(String p1, java.io.Reader p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateNClob(String p1, java.io.Reader p2, long p3) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateNClob(String p1, java.sql.NClob p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateNClob(int p1, java.io.Reader p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateNClob(int p1, java.io.Reader p2, long p3) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateNClob(int p1, java.sql.NClob p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateNString(String p1, String p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateNString(int p1, String p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateRef(String p1, java.sql.Ref p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateRef(int p1, java.sql.Ref p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateRowId(String p1, java.sql.RowId p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateRowId(int p1, java.sql.RowId p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateSQLXML(String p1, java.sql.SQLXML p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void updateSQLXML(int p1, java.sql.SQLXML p2) throws SQLException { throw IDSSocket.noSupport(0); }
}
