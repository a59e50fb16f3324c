/*
 * Records each parameter setting as a run of ints in reg and queues its value in batch, then
 * replays that log over the connection under the shared lock when the statement runs. Each entry
 * is a tag (req), a parameter index and a type, plus one extra int when the index is negative;
 * addBatch appends the marker 48 to end a parameter row. execute and executeBatch walk the log and
 * call sendParam for each entry, which takes the next value from the front of batch. Stream values
 * wait in streams until the server asks for them by parameter index. Every run clears the log in a
 * finally clause, so parameters must be set again before each execution.
 */
package ids.sql;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import sun.io.CharToByteConverter;

public class IDSPrepared extends IDSStatement implements PreparedStatement
{
	/**
	 * Stream values stored at parameter index minus one, filled while entries are sent and read
	 * when the server asks for data by 1-based index.
	 */
	protected Vector	streams;
	/**
	 * Int log of registered entries; only the first size slots are in use.
	 */
	protected int[]		reg;
	protected int		size;
	/**
	 * Number of addBatch markers in reg not yet sent.
	 */
	protected int		nBatch;
	/**
	 * Tag written at the start of each parameter entry: 144 for a statement prepared from SQL, 146
	 * for one built from an existing statement.
	 */
	protected int		req;

	/**
	 * Reuses the given statement's sid and encoder and opens its own socket, but shares the same
	 * lock object, so calls on both serialize on one monitor.
	 */
	protected IDSPrepared(IDSStatement s)
	throws IOException
	{
		sid = s.sid;
		encoder = s.encoder;
		newSocket(lock = s.lock, 2048, true);
		streams = new Vector();
		batch = new Vector();
		reg = new int[32];
		req = 146;
	}

	protected IDSPrepared(String sql, IDSConnection c,
	int resultSetType, int resultSetConcurrency)
	throws SQLException
	{
		super(c, resultSetType, resultSetConcurrency);
		synchronized (lock) {
			// The SQL is submitted under the lock before any parameter can be registered.
			submit(sql, 1);
		}
		streams = new Vector();
		batch = new Vector();
		reg = new int[32];
		req = 144;
	}

	/* ================================================
	 * JDBC Methods
	 * ================================================ */

	public void addBatch()
	throws SQLException
	{
		// 48 equals the 0x30 | p code execute sends with p = 0, so the marker ends one parameter
		// row in the log.
		regInt(48);
		nBatch++;
	}

	public void clearBatch()
	throws SQLException
	{
		super.clearBatch();
		// Zeroing size and nBatch empties the log; the superclass call handles its own batch
		// state.
		size = nBatch = 0;
	}

	public void clearParameters()
	throws SQLException
	{
		clearBatch();
		try {
			synchronized (lock) {
				// Besides dropping the local log, sends request 147 and checks the reply with
				// verify(0).
				request(147);
				verify(0);
			}
		}
		catch (IOException e) {onIOException(e);}
	}

	public void close()
	throws SQLException
	{
		// A statement built from another one (req 146) skips the superclass close.
		if (req != 146) super.close();
	}

	public boolean execute()
	throws SQLException
	{
		// Rows ended by markers can only be sent by executeBatch, which splits the log at each
		// marker.
		if (nBatch > 0) {
			throw new SQLException("Must call executeBatch");
		}
		execute(0);
		// A negative update count means the server produced a result set.
		return (updateCount < 0);
	}

	protected void execute(int p)
	throws SQLException
	{
		// The finally clause clears the log even when sending fails, so parameters never carry
		// over to the next execution.
		try {
			synchronized (lock) {
				int i = 0, t;
				// With parameters, the replay is wrapped between 154 and 26; each entry sends its
				// tag, then sendParam sends the rest and returns the index after the entry.
				if (size != 0) {
					request(154);
					while (i < size) {
						request(t = reg[i++]);
						i = sendParam(i, t);
					}
					request(0x30 | p);
					request(26);
				}
				else {
					// With no parameters only the row marker goes out, without 154 or 26.
					request(0x30 | p);
				}
				// Each reply other than 204 carries a 1-based parameter index whose stream must be
				// sent now; after 204 the update count follows.
				while (!verify(204)) {
					i = readInt();
					((IDSStream)streams.elementAt(i-1)).sendData();
				}
				updateCount = readInt();
				if (updateCount < 0) resultSet = new IDSResultSet(this);
			}	// synchronized
		}
		catch (IOException e) {onIOException(e);}
		finally {clearBatch();}
	}

	public int[] executeBatch()
	throws SQLException
	{
		// With no markers, the current parameters are sent as a single row, so result has at least
		// one slot.
		if (nBatch == 0) {
			addBatch();
		}
		int[] result = new int[nBatch];
		try {
			synchronized (lock) {
				int i = 0, prev = 0, done = 0, count, t;
				request(154);
				// Rows go out in passes: a pass keeps sending entries until a marker closes a row
				// that queued a stream, so those streams are served before the next pass clears
				// streams.
				while (nBatch > 0) {
					streams.removeAllElements();
					while (i < size) {
						request(t = reg[i++]);
						// The marker carries no fields, so sendParam is skipped for it.
						if (t != 48) {
							i = sendParam(i, t);
						}
						else if (++prev <= 0 || streams.size() > 0) break;
					}
					// prev counts the rows sent in this pass; 26 follows only the last pass.
					nBatch -= prev;
					if (nBatch == 0) request(26);
					count = verify(result, done, prev);
					done += prev;
					if (count > 0) {
						do {
							t = readInt();
							((IDSStream)streams.elementAt(t-1)).sendData();
						} while (!verify(204));
						// When verify returns a positive count, the row at done - count still
						// waits on stream data; after a 3-row pass done is 3, so a count of 1
						// fills result[2], the pass's last row.
						result[done - count] = readInt();
					}
					prev = 0;
				}
			}
		}
		catch (IOException e) {onIOException(e);}
		finally {clearBatch();}
		return result;
	}

	public ResultSet executeQuery()
	throws SQLException
	{
		if (!execute()) {
			throw new SQLException(ERROR_NOT_QUERY);
		}
		return resultSet;
	}

	public int executeUpdate()
	throws SQLException
	{
		if (execute()) {
			throw new SQLException(ERROR_NOT_UPDATE);
		}
		return updateCount;
	}

	public ResultSetMetaData getMetaData()
	throws SQLException
	{
		// Metadata comes only from the result set of the last execution, so the statement must run
		// first.
		if (resultSet == null) {
			throw new SQLException("ResultSet not available");
		}
		return resultSet.getMetaData();
	}

	/* ================================================
	 * Internal Methods
	 * ================================================ */

	protected void regCommon(int index, int type)
	{
		// A negative index tells sendParam that one more int follows. For setInt(2, 5) the log
		// gains 144, 2, toSQLType(Types.INTEGER) and batch gains "5".
		regInt(req);
		regInt(index);
		regInt(type);
	}

	protected void regInt(int i)
	{
		// Doubles the array once it is full, so a free slot always exists for the next write: at
		// 32 entries it grows to 64.
		reg[size++] = i;
		if (size == reg.length) {
			int[] a = new int[size+size];
			System.arraycopy(reg, 0, a, 0, size);
			reg = a;
		}
	}

	private int sendParam(int i, int t)
	throws IOException
	{
		Object x;
		int p;
		// Sends index and type; a negative index carries one more int (a length or a scale) and is
		// made positive for stream placement.
		sendInt(p = reg[i++]);
		sendInt(reg[i++]);
		if (p < 0) {
			sendInt(reg[i++]);
			p = -p;
		}
		else if (t == 145) {
			sendInt(reg[i++]);
			return i;
		}
		// Values leave batch in the order the set methods queued them, which must match the order
		// of entries in reg.
		x = batch.elementAt(0);
		batch.removeElementAt(0);
		if (x instanceof String) sendArray((String)x);
		else if (x instanceof byte[] || x == null) sendArray((byte[])x);
		else {
			if (streams.size() < p) streams.setSize(p);
			streams.setElementAt(x, p - 1);
		}
		return i;
	}

	/* ================================================
	 * Set Methods
	 * ================================================ */

	public void setArray(int i, Array x)
	throws SQLException
	{
		throw IDSSocket.noSupport(Types.ARRAY);
	}

	public void setAsciiStream(int i, InputStream x, int length)
	throws SQLException
	{
		setStream(i, x, length, Types.LONGVARCHAR, 1);
	}

	public void setBigDecimal(int i, BigDecimal x)
	throws SQLException
	{
		setString(i, x == null ? null : x.toString(), Types.NUMERIC);
	}

	public void setBinaryStream(int i, InputStream x, int length)
	throws SQLException
	{
		setStream(i, x, length, Types.LONGVARBINARY, 0);
	}

	public void setBlob(int i, Blob x)
	throws SQLException
	{
		setBinaryStream(i, x.getBinaryStream(), (int)x.length());
	}

	public void setBoolean(int i, boolean x)
	throws SQLException
	{
		setString(i, (x) ? "1" : "0", Types.BIT);
	}

	public void setByte(int i, byte x)
	throws SQLException
	{
		setString(i, Integer.toString(x), Types.TINYINT);
	}

	public void setBytes(int i, byte[] x)
	throws SQLException
	{
		// Arrays under 256 bytes register as VARBINARY, longer ones as LONGVARBINARY.
		regCommon(i, (x.length < 256) ? Types.VARBINARY : Types.LONGVARBINARY);
		batch.addElement(x);
	}

	public void setCharacterStream(int i, Reader reader, int length)
	throws SQLException
	{
		IDSStream s = new IDSStream(this, reader, length);
		try {
			s.ctb = (encoder == null) ? CharToByteConverter.getDefault() : CharToByteConverter.getConverter(encoder);
		} catch (IOException e) {onIOException(e);}
		regCommon(-i, Types.LONGVARCHAR);
		// Registers an upper bound in bytes: 100 chars at a maximum of 3 bytes per char gives 300.
		regInt(length * s.ctb.getMaxBytesPerChar());
		batch.addElement(s);
	}

	public void setClob(int i, Clob x)
	throws SQLException
	{
		setCharacterStream(i, x.getCharacterStream(), (int)x.length());
	}

	public void setDate(int i, java.sql.Date x)
	throws SQLException
	{
		setString(i, x.toString(), Types.DATE);
	}

	public void setDate(int i, java.sql.Date x, Calendar c)
	throws SQLException
	{
		long d = x.getTime();
		// Moves x so that, shown in the default zone, it reads as x does in the calendar's zone.
		d += c.getTimeZone().getOffset(d) - TimeZone.getDefault().getOffset(d);
		setDate(i, new java.sql.Date(d));
	}

	public void setDouble(int i, double x)
	throws SQLException
	{
		setString (i, Double.toString(x), Types.DOUBLE);
	}

	public void setFloat(int i, float x)
	throws SQLException
	{
		setString(i, Float.toString(x), Types.FLOAT);
	}

	public void setInt(int i, int x)
	throws SQLException
	{
		setString(i, Integer.toString(x), Types.INTEGER);
	}

	public void setLong(int i, long x)
	throws SQLException
	{
		setString(i, Long.toString(x), Types.BIGINT);
	}

	public void setNull(int i, int sqlType)
	throws SQLException
	{
		// The null value is queued under sqlType and later goes out through sendArray as a null
		// byte array.
		setString(i, null, sqlType);
	}

	public void setNull(int i, int sqlType, String typeName)
	throws SQLException
	{
		// typeName is not used.
		setNull(i, sqlType);
	}

	public void setObject(int i, Object x)
	throws SQLException
	{
		// Checks run in this order; anything unmatched goes to setObject with Types.OTHER and is
		// sent as its toString text.
		if (x instanceof String) setString(i, (String)x);
		else if (x instanceof java.math.BigDecimal) setBigDecimal(i, (BigDecimal)x);
		else if (x instanceof Boolean) setBoolean(i, ((Boolean)x).booleanValue());
		else if (x instanceof Integer) setInt(i, ((Integer)x).intValue());
		else if (x instanceof Long) setLong(i, ((Long)x).longValue());
		else if (x instanceof Float) setFloat(i, ((Float)x).floatValue());
		else if (x instanceof Double) setDouble(i, ((Double)x).doubleValue());
		else if (x instanceof byte[]) setBytes(i, (byte[])x);
		else if (x instanceof Blob) setBlob(i, (Blob)x);
		else if (x instanceof Clob) setClob(i, (Clob)x);
		else if (x instanceof Ref) setRef(i, (Ref)x);
		else if (x instanceof Array) setArray(i, (Array)x);
		else if (x instanceof java.sql.Date) setDate(i, (java.sql.Date)x);
		else if (x instanceof Time) setTime(i, (Time)x);
		else if (x instanceof Timestamp) setTimestamp(i, (Timestamp)x);
		else setObject(i, x, Types.OTHER);
	}

	public void setObject(int i, Object x, int sqlType)
	throws SQLException
	{
		switch (sqlType) {

		case Types.LONGVARBINARY:
		case Types.VARBINARY:
		case Types.BINARY:
			// Binary types need a byte[]; any other value fails with a conversion message.
			try {setBytes(i, (byte[])x);}
			catch (ClassCastException e) {
				throw new SQLException("[IDS][JDBC Driver]Cannot convert " +
					x.getClass().getName() + " to binary");
			}
			break;

		default:
			// Every other type is sent as the value's text under sqlType.
			setString(i, x.toString(), sqlType);
			break;
		}
	}

	public void setObject(int i, Object x, int sqlType, int scale)
	throws SQLException
	{
		String str;
		switch (sqlType) {
		case Types.NUMERIC:
		case Types.DECIMAL:
			str = x.toString();
			// The negative index makes sendParam send scale as the extra int, while the text still
			// goes out through sendArray as a string.
			regCommon(-i, sqlType);
			regInt(scale);
			batch.addElement(str);
			break;

		default:
			setObject(i, x, sqlType);
			break;
		}
	}

	public void setRef(int i, Ref x)
	throws SQLException
	{
		throw IDSSocket.noSupport(Types.REF);
	}

	public void setShort(int i, short x)
	throws SQLException
	{
		setString(i, Integer.toString(x), Types.SMALLINT);
	}

	protected void setStream(int i, InputStream x, int length, int type, int flags)
	throws SQLException
	{
		regCommon(-i, type);
		// Unicode streams (flags 2) give a byte length; halving it registers the char count, so
		// 200 bytes become 100.
		regInt(flags == 2 ? (length >> 1) : length);
		batch.addElement(new IDSStream(this, x, length, flags));
	}

	public void setString(int i, String x)
	throws SQLException
	{
		// Text under 256 chars registers as VARCHAR, longer text as LONGVARCHAR; null counts as
		// VARCHAR.
		int sqlType = (x == null || x.length() < 256) ? Types.VARCHAR : Types.LONGVARCHAR;
		if (encoder == null || x == null) setString(i, x, sqlType);
		else try {
			// With an encoder the text becomes bytes here and is logged with the unmapped type,
			// bypassing the toSQLType mapping of the three-argument form.
			byte[] b = x.getBytes(encoder);
			regCommon(i, sqlType);
			batch.addElement(b);
		}
		catch (IOException e) {onIOException(e);}
	}

	public void setString(int i, String x, int sqlType)
	throws SQLException
	{
		regCommon(i, IDSRSMetaData.toSQLType(sqlType));
		batch.addElement(x);
	}

	public void setTime(int i, Time x)
	throws SQLException
	{
		setString(i, x.toString(), Types.TIME);
	}

	public void setTime(int i, Time x, Calendar c)
	throws SQLException
	{
		long d = x.getTime();
		// Same shift as setDate: with the calendar at UTC+2 and the default zone at UTC, d grows
		// by 7,200,000 ms.
		d += c.getTimeZone().getOffset(d) - TimeZone.getDefault().getOffset(d);
		setTime(i, new Time(d));
	}

	public void setTimestamp(int i, Timestamp x)
	throws SQLException
	{
		setString(i, x.toString(), Types.TIMESTAMP);
	}

	public void setTimestamp(int i, Timestamp x, Calendar c)
	throws SQLException
	{
		long d = x.getTime();
		d += c.getTimeZone().getOffset(d) - TimeZone.getDefault().getOffset(d);
		setTimestamp(i, new Timestamp(d));
	}

	public void setUnicodeStream(int i, InputStream x, int length)
	throws SQLException
	{
		setStream(i, x, length, Types.LONGVARCHAR, 2);
	}

	// JDBC 3 and 4 members, which this driver predates.
	public java.sql.ParameterMetaData getParameterMetaData() throws SQLException { throw IDSSocket.noSupport(0); }
	public void setAsciiStream(int p1, java.io.InputStream p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setAsciiStream(int p1, java.io.InputStream p2, long p3) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setBinaryStream(int p1, java.io.InputStream p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setBinaryStream(int p1, java.io.InputStream p2, long p3) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setBlob(int p1, java.io.InputStream p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setBlob(int p1, java.io.InputStream p2, long p3) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setCharacterStream(int p1, java.io.Reader p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setCharacterStream(int p1, java.io.Reader p2, long p3) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setClob(int p1, java.io.Reader p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setClob(int p1, java.io.Reader p2, long p3) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setNCharacterStream(int p1, java.io.Reader p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setNCharacterStream(int p1, java.io.Reader p2, long p3) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setNClob(int p1, java.io.Reader p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setNClob(int p1, java.io.Reader p2, long p3) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setNClob(int p1, java.sql.NClob p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setNString(int p1, String p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setRowId(int p1, java.sql.RowId p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setSQLXML(int p1, java.sql.SQLXML p2) throws SQLException { throw IDSSocket.noSupport(0); }
	public void setURL(int p1, java.net.URL p2) throws SQLException { throw IDSSocket.noSupport(0); }
}
