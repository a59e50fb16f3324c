package ids.sql;

import ids.net.Socket;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;

/**
 * A logical socket of the driver: the connection owns the real socket, and every statement shares
 * its streams with buffers of its own.
 * <p>
 * Framing: a request item is the socket's sid followed by the request code, both as ints. An
 * answer starts with a status int (or an HTTP status line); status 500 is an error and carries the
 * message, the SQLState and the vendor code.
 */
public class IDSSocket extends Socket {
	/** The socket whose lock keeps a request and its answer together; a connection is its own. */
	protected IDSSocket lock = this;
	/** The server's id of this connection or statement. */
	protected int sid;
	protected boolean closed;
	/** Character set of the text sent and read, or null for 8-bit characters. */
	protected String encoder = IDSDriver.encoder;

	protected static IOException NotIDSS = new IOException("Not an IDS Server");

	/** The status of an error answer. */
	static final int ERROR = 500;
	/** Request codes that the first commit leaves to this class. */
	static final int NEW_STMT = 1, CLOSE = 2, SUBMIT = 4, WARNINGS = 5, DESCRIBE = 6;

	static SQLFeatureNotSupportedException noSupport(int type) {
		return new SQLFeatureNotSupportedException("[IDS JDBC Driver]Driver not capable"
				+ (type == 0 ? "" : ": type " + type), "S1C00");
	}

	/** Starts a request item. */
	protected void request(int code) throws IOException {
		sendInt(sid);
		sendInt(code);
	}

	/**
	 * Sends what is buffered and reads the status of the answer.
	 * @return true if the status is the one expected; an error status throws.
	 */
	protected boolean verify(int code) throws IOException, SQLException {
		flushOutput();
		int status;
		if (peek() == 'H') {
			String line = readLn();
			int ix = line.indexOf(' ');
			status = Integer.parseInt(line.substring(ix + 1, ix + 4));
		} else
			status = readInt();
		if (status == ERROR)
			throw new SQLException(readString(), readString(), readInt());
		return status == code;
	}

	/**
	 * Reads the answers of n batch rows into result from off.
	 * @return 0 when all are counts, else the number of rows from the one waiting for stream
	 *         data to the last.
	 */
	protected int verify(int[] result, int off, int n) throws IOException, SQLException {
		for (int k = 0; k < n; k++) {
			if (!verify(204)) return n - k;
			result[off + k] = readInt();
		}
		return 0;
	}

	protected String readString() throws IOException {
		byte[] b = readArray();
		if (b == null) return null;
		return encoder == null ? newString(b) : new String(b, encoder);
	}

	protected void sendContent(String s) throws IOException {
		if (encoder == null || s == null) sendArray(s);
		else sendArray(s.getBytes(encoder));
	}

	/** Asks the server for the warnings of this socket, which it then forgets. */
	protected SQLWarning getError() throws SQLException {
		SQLWarning first = null;
		try {
			synchronized (lock) {
				request(WARNINGS);
				verify(200);
				for (int n = readInt(); n > 0; n--) {
					SQLWarning w = new SQLWarning(readString(), readString(), readInt());
					if (first == null) first = w;
					else first.setNextWarning(w);
				}
			}
		} catch (IOException e) { onIOException(e); }
		return first;
	}

	protected void onIOException(IOException e) throws SQLException {
		throw new SQLException("[IDS JDBC Driver]" + e.getMessage(), "08S01", e);
	}

	public void close() throws SQLException {
		if (closed) return;
		closed = true;
		try {
			synchronized (lock) {
				request(CLOSE);
				verify(0);
			}
		} catch (IOException e) {
		} finally {
			closeSocket();
		}
	}
}
