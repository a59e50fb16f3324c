/*
 * Reads the OUT parameters of a called statement by index over the connection inherited from
 * IDSPrepared and turns them into Java values. registerOutParameter records each parameter's JDBC
 * type in outType and sends the converted type to the server through regInt. The getters later
 * fetch a value as text or bytes while holding the shared lock, and then parse it. A fetch that
 * completes sets isNull, which wasNull reports, so a numeric getter can return 0 for SQL NULL. A
 * parameter must be registered before a getter reads its index, since getParamType looks the type
 * up in outType.
 */
package ids.sql;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Map;

public class IDSCallable extends IDSPrepared implements CallableStatement 
{
	/**
	 * Set by getString and getBytes from the value just fetched, and every getter that returns a
	 * value goes through one of them, so wasNull reflects the most recent get of any kind.
	 */
	protected boolean isNull; // Last read value is null
	/**
	 * One char per parameter index, holding at position i - 1 the JDBC type given to
	 * registerOutParameter; slots never registered stay zero after setLength pads the buffer.
	 */
	protected StringBuffer outType = new StringBuffer(8);

	protected IDSCallable (String sql, IDSConnection c,
	    int rsType, int rsCon) throws SQLException
	{
		super(sql, c, rsType, rsCon);
	}

	public Array getArray (int i) throws SQLException
	{
		throw IDSSocket.noSupport(Types.ARRAY);
	}

	public BigDecimal getBigDecimal (int i) throws SQLException
	{
		// A scale of -1 tells the two-argument form to keep the scale the text has when parsed.
		return getBigDecimal(i, -1);
	}

	public BigDecimal getBigDecimal (int i, int sc) throws SQLException
	{
		String s = getString(i);
		if (s == null)
			return null;
		if (sc < 0)
			return new BigDecimal(s);
		// With sc of 0 or more the value is rescaled using roundMode, so text "2.345" with sc 2
		// becomes 2.35 or 2.34 depending on that mode.
		return new BigDecimal(s).setScale(sc, roundMode);
	}

	public Blob getBlob (int i) throws SQLException
	{
		throw IDSSocket.noSupport(Types.BLOB);
	}

	public boolean getBoolean (int i) throws SQLException
	{
		String s = getString(i);
		// Any non-null value whose first character is not '0' counts as true, so "1" or "t" give
		// true while "0" or "0.5" give false.
		return s != null && s.charAt(0) != '0';
	}

	public byte getByte (int i) throws SQLException
	{
		String s = getString(i);
		// The text is parsed as an int and then narrowed, so "300" comes back as 44 (300 minus
		// 256); SQL NULL gives 0 with wasNull true.
		return (byte)(s == null ? 0 : Integer.parseInt(s));
	}

	public byte[] getBytes (int i) throws SQLException
	{
		byte bs[] = null;
		try {
		    // The lock keeps the request, the parameter number and the reply together so another
		    // thread's traffic cannot interleave; getString sends the same sequence.
		    synchronized (lock) {
			request(17);
			sendInt(i);
			verify(200);
			bs = readArray();
			// A null array from readArray is reported as SQL NULL; isNull changes only when the
			// read completes, so if onIOException returns instead of throwing, the previous value
			// stays.
			isNull = (bs == null);
		    }
		} catch (IOException e) { onIOException(e); }
		return bs;
	}

	public Clob getClob (int i) throws SQLException
	{
		throw IDSSocket.noSupport(Types.CLOB);
	}

	public Date getDate (int i) throws SQLException
	{
		// For a TIMESTAMP-typed parameter only the date part is kept, so Date.valueOf receives
		// yyyy-mm-dd.
		String s = getDateTime(i, true);
		if (s == null)
			return null;
		return Date.valueOf(s);
	}

	// The value read in the calendar's zone rather than the default one
	public Date getDate (int i, Calendar cal) throws SQLException
	{
		Date d = getDate(i);
		if (d == null)
			return null;
		// Date.valueOf gave local midnight in the default zone; adding that zone's offset and
		// subtracting the calendar's gives the same wall-clock reading in cal's zone, e.g. default
		// +02:00 and cal UTC turn 22:00 UTC of the previous day into 00:00 UTC.
		long timestamp = d.getTime() +
		    TimeZone.getDefault().getOffset(d.getTime()) - cal.getTimeZone().getOffset(d.getTime());
		return new Date(timestamp);
	}

	// Extract DATE or TIME from TS value to be passed to valueOf()
	protected String getDateTime (int i, boolean dt) throws SQLException
	{
		String s = getString(i);
		// Values of other registered types are returned unchanged for valueOf to parse as they
		// are.
		if (s == null || getParamType(i) != Types.TIMESTAMP)
			return s;

		// n is the index of the space before the hour, found from the first ':'; for "yyyy-mm-dd
		// hh:mm:ss" the colon is at 13, n is 10, the date is substring(0, 10) and the time
		// substring(11, 19).
		int n = s.indexOf(':') - 3;
		// A missing ':' makes n -4, so that case, a date part shorter than 8 chars and a time cut
		// short all fail here with an SQLException rather than an index error.
		if (n < 8 || n + 9 > s.length())
			throw new SQLException("Unknown TIMESTAMP format: " + s); 
		return dt ? s.substring(0, n) : s.substring(n + 1, n + 9);
	}

	public double getDouble (int i) throws SQLException
	{
		String s = getString(i);
		// SQL NULL yields 0, and callers tell it apart from a real zero through wasNull.
		if (s == null)
			return 0D;
		return Double.valueOf(s).doubleValue();
	}

	public float getFloat (int i) throws SQLException
	{
		String s = getString(i);
		if (s == null)
			return 0F;
		return Float.valueOf(s).floatValue();
	}

	public int getInt (int i) throws SQLException
	{
		String s = getString(i);
		return s == null ? 0 : Integer.parseInt(s);
	}

	public long getLong (int i) throws SQLException
	{
		String s = getString(i);
		return s == null ? 0L : Long.parseLong(s);
	}

	public Object getObject (int i) throws SQLException
	{
		// Dispatches on the type recorded by registerOutParameter, not on anything the server
		// sends; unregistered slots below the highest registered index read as type 0 and fall to
		// the default getString branch.
		switch (getParamType(i)) {
		case Types.BIT:
			return new Boolean(getBoolean(i));
		case Types.BIGINT:
			return new Long(getLong(i));
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return getBytes(i);
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return new Integer(getInt(i));	
		case Types.NUMERIC:
		case Types.DECIMAL:
			return getBigDecimal(i, -1);
		case Types.REAL:
			return new Float(getFloat(i));
		case Types.FLOAT:
		case Types.DOUBLE:
			return new Double(getDouble(i));
		case Types.DATE:
			return getDate(i);
		case Types.TIME:
			return getTime(i);
		case Types.TIMESTAMP:
			return getTimestamp(i);
		// ARRAY, BLOB, CLOB and REF reach getters that always throw, so these types cannot be read
		// through getObject either.
		case Types.ARRAY:
			return getArray(i);
		case Types.BLOB:
			return getBlob(i);
		case Types.CLOB:
			return getClob(i);
		case Types.REF:
			return getRef(i);
		default:
			return getString(i);
		}
	}

	// Type maps are not supported
	public Object getObject (int i, Map map) throws SQLException
	{
		throw IDSSocket.noSupport(0);
	}

	protected int getParamType (int i)
	{
		// The char is cast back through short so negative JDBC codes survive the round trip:
		// Types.BIGINT, -5, is stored as char 0xFFFB and read back as -5; an index of 0 or above
		// the highest registered one makes charAt throw.
		return (short)outType.charAt(i - 1);
	}

	// SQL REFerences are not supported
	public Ref getRef (int i) throws SQLException
	{
		throw IDSSocket.noSupport(Types.REF);
	}

	public short getShort (int i) throws SQLException
	{
		String s = getString(i);
		return (short)(s == null ? 0 : Integer.parseInt(s));
	}

	public String getString (int i) throws SQLException
	{
		String s = null;
		try {
		    synchronized (lock) {
			request(17);
			sendInt(i);
			verify(200);
			// Binary types arrive as a byte array and are turned into text by
			// IDSResultSet.hexString, so getString on a BINARY parameter yields hex digits.
			if (!isBinary(i))
				s = readString();
			else
				s = IDSResultSet.hexString(readArray());
		    }
		} catch (IOException e) { onIOException(e); }
		// Set outside the lock and also after a handled IOException, in which case s is still null
		// and wasNull reports true.
		isNull = (s == null);
		return s;
	}

	public Time getTime (int i) throws SQLException
	{
		// Keeps only the hh:mm:ss part of a TIMESTAMP value, dropping any fractional seconds, so
		// Time.valueOf can parse it.
		String s = getDateTime(i, false);
		if (s == null)
			return null;
		return Time.valueOf(s);
	}

	public Time getTime (int i, Calendar cal) throws SQLException
	{
		Time t = getTime(i);
		if (t == null)
			return null;
		// Same zone shift as getDate with a Calendar, applied to the time's instant.
		long timestamp = t.getTime() +
		    TimeZone.getDefault().getOffset(t.getTime()) - cal.getTimeZone().getOffset(t.getTime());
		return new Time(timestamp);
	}

	public Timestamp getTimestamp (int i) throws SQLException
	{
		String s = getString(i);
		if (s == null)
			return null;
		// The whole text must be in the yyyy-mm-dd hh:mm:ss[.f...] form that Timestamp.valueOf
		// accepts, or it throws IllegalArgumentException.
		return Timestamp.valueOf(s);
	}

	public Timestamp getTimestamp (int i, Calendar cal) throws SQLException
	{
		Timestamp ts = getTimestamp(i);
		if (ts == null)
			return null;
		long timestamp = ts.getTime() +
		    TimeZone.getDefault().getOffset(ts.getTime()) - cal.getTimeZone().getOffset(ts.getTime());
		return new Timestamp(timestamp);
	}

	// Does this parameter require the binary-to-hex conversion?
	protected boolean isBinary (int i)
	{
		// Looks at the locally registered type, with the same three binary types as
		// IDSColumn.isBinary.
		switch (getParamType(i)) {
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return true;
		default:
			return false;
		}
	}

	public void registerOutParameter (int i, int sqlType) throws SQLException
	{
		// When no scale is given, -1 is what reaches the server as the scale.
		registerOutParameter(i, sqlType, -1);
	}

	public void registerOutParameter (int i, int sqlType, int sc)
	    throws SQLException
	{
		// setLength grows the buffer with zero chars, so registering parameter 3 first leaves
		// slots 1 and 2 at type 0 until they are registered; registering an index again overwrites
		// its slot.
		if (outType.length() < i)
			outType.setLength(i);
		// The unconverted JDBC type is kept locally because getObject and isBinary compare against
		// java.sql.Types constants.
		outType.setCharAt(i - 1, (char)sqlType);

		// Only the converted code goes to the server, written with regInt as four ints: the fixed
		// code 145, the parameter number, the type and the scale.
		sqlType = IDSRSMetaData.toSQLType(sqlType);
		regInt(145);
		regInt(i); // The parameter number
		regInt(sqlType);
		regInt(sc);
	}

	// The type name is ignored
	public void registerOutParameter (int i, int sqlType, String typeName)
	    throws SQLException
	{
		registerOutParameter(i, sqlType, -1);
	}

	public boolean wasNull() throws SQLException
	{
		return isNull;
	}

	// JDBC 3 and 4 members, which this driver predates.
	public <T> T getObject(String p1, Class<T> p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public <T> T getObject(int p1, Class<T> p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public Object getObject(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public Object getObject(String p1, java.util.Map<String, Class<?>> p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public String getNString(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public String getNString(int p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public String getString(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public boolean getBoolean(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public byte getByte(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public byte[] getBytes(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public double getDouble(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public float getFloat(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public int getInt(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.io.Reader getCharacterStream(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.io.Reader getCharacterStream(int p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.io.Reader getNCharacterStream(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.io.Reader getNCharacterStream(int p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.math.BigDecimal getBigDecimal(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.net.URL getURL(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.net.URL getURL(int p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.sql.Array getArray(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.sql.Blob getBlob(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.sql.Clob getClob(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.sql.Date getDate(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.sql.Date getDate(String p1, java.util.Calendar p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.sql.NClob getNClob(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.sql.NClob getNClob(int p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.sql.Ref getRef(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.sql.RowId getRowId(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.sql.RowId getRowId(int p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.sql.SQLXML getSQLXML(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.sql.SQLXML getSQLXML(int p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.sql.Time getTime(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.sql.Time getTime(String p1, java.util.Calendar p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.sql.Timestamp getTimestamp(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public java.sql.Timestamp getTimestamp(String p1, java.util.Calendar p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public long getLong(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
	public short getShort(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
	/**
	 * Registration by name fails as well, so out parameters can only be registered and read by
	 * index.
	 */
	public void registerOutParameter(String p1, int p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void registerOutParameter(String p1, int p2, String p3) throws SQLException { throw IDSSocket.noSupport(0); }
	public void registerOutParameter(String p1, int p2, int p3) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setAsciiStream(String p1, java.io.InputStream p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setAsciiStream(String p1, java.io.InputStream p2, int p3) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setAsciiStream(String p1, java.io.InputStream p2, long p3) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setBigDecimal(String p1, java.math.BigDecimal p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setBinaryStream(String p1, java.io.InputStream p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setBinaryStream(String p1, java.io.InputStream p2, int p3) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setBinaryStream(String p1, java.io.InputStream p2, long p3) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setBlob(String p1, java.io.InputStream p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setBlob(String p1, java.io.InputStream p2, long p3) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setBlob(String p1, java.sql.Blob p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setBoolean(String p1, boolean p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setByte(String p1, byte p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setBytes(String p1, byte[] p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setCharacterStream(String p1, java.io.Reader p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setCharacterStream(String p1, java.io.Reader p2, int p3) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setCharacterStream(String p1, java.io.Reader p2, long p3) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setClob(String p1, java.io.Reader p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setClob(String p1, java.io.Reader p2, long p3) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setClob(String p1, java.sql.Clob p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setDate(String p1, java.sql.Date p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setDate(String p1, java.sql.Date p2, java.util.Calendar p3) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setDouble(String p1, double p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setFloat(String p1, float p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setInt(String p1, int p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setLong(String p1, long p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setNCharacterStream(String p1, java.io.Reader p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setNCharacterStream(String p1, java.io.Reader p2, long p3) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setNClob(String p1, java.io.Reader p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setNClob(String p1, java.io.Reader p2, long p3) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setNClob(String p1, java.sql.NClob p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setNString(String p1, String p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setNull(String p1, int p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setNull(String p1, int p2, String p3) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setObject(String p1, Object p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setObject(String p1, Object p2, int p3) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setObject(String p1, Object p2, int p3, int p4) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setRowId(String p1, java.sql.RowId p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setSQLXML(String p1, java.sql.SQLXML p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setShort(String p1, short p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setString(String p1, String p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setTime(String p1, java.sql.Time p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setTime(String p1, java.sql.Time p2, java.util.Calendar p3) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setTimestamp(String p1, java.sql.Timestamp p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setTimestamp(String p1, java.sql.Timestamp p2, java.util.Calendar p3) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setURL(String p1, java.net.URL p2) throws SQLException { throw IDSSocket.noSupport(0); }
}
