package ids.net;

import ids.ssl.SSLContext;
import ids.ssl.SSLSocket;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

import netscape.security.PrivilegeManager;

/**
 * A <tt>Socket</tt> object provides a way of dealing with
 * TCP/IP based applications without having to 
 * separately manage buffers to read/write through.
 * The socket can be used directly or serve as a template 
 * copying the proxy settings.
 * <p>
 * Socket abstracts out several layers of protocols that may be
 * required to enable Socket instances to use proxy servers or
 * security protocols in addition to the actual TCP/IP layer.
 * A Socket provides its own buffering and makes use of buffers
 * in a variety of conversion methods.  If a server, for example,
 * needs to send 3 strings, 4 bytes and 2 integers, it can do it
 * by covering them all with the last call to flushOutput().
 * <p>
 * A Socket class supports the following protocols:
 * <ul>
 * <li><tt>DIRECT</tt>
 *    Direct TCP/IP connection.
 * </li>
 * <li><tt>TUNNEL</tt>
 *    SSL Tunneling using HTTP CONNECT.
 * </li>
 * <li><tt>HTTP</tt>
 *    HTTP for CGI.
 * </li>
 * <li><tt>SOCKS_V4</tt><BR>
 *    SOCKS v4, with a user name sent for the connection
 *    if one is set.
 * </li>
 * <li><tt>SOCKS_V5</tt><BR>
 *    SOCKS v5, unencrypted.
 * </li>
 * <li><tt>SOCKS</tt><BR>
 *    Either version of SOCKS is allowed.
 * </li>
 * </ul>
 * Without proxy protocols, a direct connection is tried first
 * and <tt>HTTP</tt> is used if it fails.  Proxy protocols are
 * tried in the order <tt>TUNNEL</tt>, <tt>SOCKS_V5</tt>,
 * <tt>SOCKS_V4</tt> (whichever are allowed).
 * <p>
 * A Socket can be used directly or as a template
 * to build another Socket (newSocket()).
 * <p>
 * When a Socket is used as a relay, calling setRelay()
 * sets the relay state, after which relay() forwards traffic.
 */
public class Socket {

	private java.net.Socket	sock;	// internal socket (null = CGI)
	private InputStream 	sin;	// input stream (direct or CGI)
	private OutputStream 	sout;	// output stream (direct or CGI)
	private byte[]			iBuf;	// last filled buffer
	private byte[]			oBuf;	// flush buffer
	private int				oPos;	//   ...output position
	private int				iPos;	//   ...input position
	private int				iEnd;	//   ...last valid input

	protected InetAddress	addr;	// resolved address
	protected String		host;	// socket host
	protected int			port;	// socket port
	protected int 			type = DIRECT;	// connection type(s) mask
	protected String		uid;	// uname
	protected String		pwd;	// pword
	protected String		cgi;	// CGI location

	/**
	 * <tt>octet string data object mask.</tt>
	 */
	public static final int OCTET_STR_MASK = 0xfc;

	/**
	 * <tt>octet string data object.</tt>
	 */
	public static final int OCTET_STRING = 0xa0;

	/**
	 * <tt>PROTOCOL_VERSION data object.</tt>
	 */
	public static final int PROTOCOL_VERSION = 0xa4;

	/**
	 * <tt>client request data object.</tt>
	 */
	public static final int CLIENT_REQUEST = 0xa5;

	/**
	 * <tt>server reply data object.</tt>
	 */
	public static final int SERVER_REPLY = 0xa6;

	/**
	 * <tt>end of protocol data object.</tt>
	 */
	public static final int END_PROTOCOL = 0xa7;

	/**
	 * <tt>null object.</tt>
	 */
	public static final int NULL_OBJECT = 0xa8;

	/**
	 * <tt>empty octet string.</tt>
	 */
	public static final int EMPTY_OCTET_STR = 0xa9;

	/**
	 * <tt>Flag: Connection type is DIRECT</tt>
	 */
	public static final int DIRECT = 0;

	/**
	 * <tt>Flag: Connection type is SOCKS v4</tt>
	 */
	public static final int SOCKS_V4 = 1;

	/**
	 * <tt>Flag: Connection type is SOCKS v5</tt>
	 */
	public static final int SOCKS_V5 = 2;

	/**
	 * <tt>Flag: Connection type is SOCKS v4/v5</tt>
	 */
	public static final int SOCKS = SOCKS_V4 | SOCKS_V5;

	/**
	 * <tt>Flag: Connection type is SSL TUNNEL</tt>
	 */
	public static final int TUNNEL = 0x04;

	/**
	 * <tt>Flag: Connection type is HTTP CGI.</tt>
	 */
	public static final int HTTP = 0x08;

	private static final int S5_REQ_METH = (5 << 16) | (1<<8);
	private static final int S5_CONNECT =  (5 << 24) | 0x00010003;
	private static final int S4_CONNECT =  0x04010000;
	private static final int S5_NO_AUTH =  0;
	private static final int S5_UID_PWD =  2;
	public  static byte[] TWO_CRLF		= { '\r', '\n', '\r', '\n' };
	public	static byte[] HTTP_CRLF 	= { ' ', 'H', 'T', 'T', 'P', '/', '1', '.', '0', '\r', '\n' };
	public	static byte[] HTTP_2CRLF	= { ' ', 'H', 'T', 'T', 'P', '/', '1', '.', '0', '\r', '\n', '\r', '\n' };
	private static byte[] PROXY_AUTH	= { 'P', 'r', 'o', 'x', 'y', '-', 'a', 'u', 't', 'h', 'o', 'r', 'i', 'z', 'a', 't', 'i', 'o', 'n', ':', ' ', 'b', 'a', 's', 'i', 'c', ' ' };
	private static byte[] BASE64_TAB	= {
				'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
				'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
				'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd',
				'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
				'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x',
				'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9', '+', '/' };

	private static IOException BadData = new IOException(
											"Bad data type (possible bad network link)");

	private Object ssl;		// if not null, SSL is enabled
	private Object ctx;		// SSL context

/**
 * A simple base 64 converter that writes to a byte array.
 * This is used to encode credentials for HTTP proxy
 * authentication.
 * @param string normal string to convert to base 64.
 * @return base 64 encoded bytes.
 */
	public static byte[] base64(String string) {
		int xPos,				// output position
		    ix,					// next index

		    lim = string.length();
		
		byte[] buf = new byte[((lim + 2) / 3) << 2];

		for (ix = xPos = 0; ix < lim; ix++) {
			int x = (string.charAt(ix) & 0xff) << 16;

			if (++ix < lim) {
				x |= (string.charAt(ix) & 0xff) << 8;
				if (++ix < lim)
					x |= (string.charAt(ix) & 0xff);
			}
			buf[xPos++] = BASE64_TAB[(x >> 18) & 0x3f];
			buf[xPos++] = BASE64_TAB[(x >> 12) & 0x3f];
			buf[xPos++] = BASE64_TAB[(x >> 6)  & 0x3f];
			buf[xPos++] = BASE64_TAB[x & 0x3f];
		}

		// Add the padding chars if needed (N = 1 or 2)

		for (ix = ((lim + 2) / 3 * 3) - lim; ix-- > 0; )
			buf[--xPos] = (byte) '=';
		
		return buf;
	}

	/**
	 * Closes a connection.  For pseudo-connections without
	 * an internal socket, nothing is done.
	 */
	public void closeSocket() {
		if (sock == null)
			return;
		try {
			sock.close();
			ctx = null;
			ssl = null;
		} catch (IOException e) {}
		sock   = null;
	}
	
	/**
	 * Internal connection method.  Uses the resolved address
	 * if one is set, otherwise the host name.
	 * @param host socket host.
	 * @param port socket port.
	 * @exception java.io.IOException exception.
	 */
	private void connect(String host, int port) throws IOException {
		// A proxy protocol that failed leaves its socket open; close it first.
		closeSocket();
		if (addr != null)
			sock = new java.net.Socket(addr, port);
		else
			sock = new java.net.Socket(host, port);
		sin  = sock.getInputStream();
		sout = sock.getOutputStream();
		iEnd = iPos = oPos = 0;
	}

	/**
	 * Enables SSL protocols.
	 * This method should only be called if there is something
	 * established to enable SSL protocols against.
	 * @exception java.io.IOException exception.
	 */
	public void enableSSL(SSLContext ctx) throws IOException {
		if (ctx == null) {
			try {
				PrivilegeManager.enablePrivilege(
													"DatabaseAccess");
			} catch (Throwable t) {}
			ctx = SSLContext.getStaticContext();
		}
		SSLSocket ssl = new SSLSocket(sin, sout, ctx);
		sin  = ssl.getInputStream();
		sout = ssl.getOutputStream();
		iEnd = 0;
		iPos = 0;
		oPos = 0;
		this.ctx = ctx;
		this.ssl = ssl;
	}

	/**
	 * Method to convert a String, encoding all '+' signs
	 * into %2B, '%' signs into %25 and blank spaces into
	 * + signs.  This method is useful for maintaining white
	 * space in a URL string.
	 * @param string target string to encode.
	 */
	
	public static String encode(String string) {

		StringBuffer buf = new StringBuffer(string.length() + 20);
		for (int ix = 0; ix < string.length(); ix++) {
			int c;
			switch (c = string.charAt(ix)) {
			case '+':
				buf.append("%2B");
				break;
			case '%':
				buf.append("%25");
				break;
			case ' ':
				c = '+';
			default:
				buf.append((char) c);
				break;
			}
		}
		return buf.toString();
	}

	/**
	 * Method fills buffer with at least the requested
	 * number of bytes.  An <tt>EOFException</tt> will
	 * be thrown if there are not enough bytes available.
	 * @param need number of new bytes desired after iPos.
	 * @return number of bytes available after iPos.
	 * @exception java.io.IOException exception.
	 */
	public int fill(int need) throws IOException {
		int avail;

		if ((avail = iEnd - iPos) >= need)
			return avail;

		// Demote buffer

		byte[] buf = iBuf;
		System.arraycopy(buf, iPos, buf, 0, avail);
		iEnd -= iPos;
		iPos = 0;
		need -= avail;

		// Keep filling until all satisified (or EOF)

		int got;
		do {
			got = sin.read(buf, iEnd, buf.length - iEnd);
			if (got == -1)
				throw new EOFException(
						"Unexpected end of socket stream");
			iEnd += got;
		} while ((need -= got) > 0);
		return iEnd;
	}

	/**
	 * Close the <tt>Socket</tt> when finalized.
	 */
	protected void finalize() throws Throwable {
		closeSocket();
	}

	/**
	 * Method flushes all available data from any input stream
	 * and empties the buffer as well.  This is useful in
	 * certain relaying situations to prevent piled up data
	 * from flooding the streams.
	 * @exception java.io.IOException exception.
	 */
	public void flushInput() throws IOException {
		int ix;
		InputStream isx = sin;

		while ((ix = isx.available()) != 0)
			isx.skip(ix);
		iEnd = iPos = 0;
	}

	/**
	 * Method sends any buffered output to the network.  If the
	 * buffer is empty, the output stream is flushed anyway (in
	 * case it has been buffered internally).  After a flush,
	 * the send buffer is empty and can accept data again.
	 * @exception java.io.IOException exception.
	 */
	public void flushOutput() throws IOException {
		if (oPos > 0) {
			sout.write(oBuf, 0, oPos);
			oPos = 0;
		}
		sout.flush();
	}

	/**
	 * Method returns a copy of the security context for an SSL
	 * <tt>Socket</tt>.
	 * @return security context to a SSL Socket, or <tt>null</tt>.
	 */
	public SSLContext getContext() {
		if (ctx == null)
			return null;
		try {
			return (SSLContext) ((SSLContext) ctx).clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * Get the address of the server connected to the <tt>Socket</tt>.
	 * @return server address.
	 */
	public InetAddress getInetAddress() {
		return sock.getInetAddress();
	}
	
	/**
	 * A <tt>Socket</tt>'s input stream is needed for some
	 * operations.  Use of this method should be avoided.
	 * @return the input stream associated with the <tt>Socket</tt>.
	 */
	public InputStream getInputStream() {
		return sin;
	}
	
	/**
	 * A <tt>Socket</tt>'s output stream is needed for some
	 * operations.  Use of this method should be avoided.
	 * @return the output stream associated with the <tt>Socket</tt>.
	 */
	public OutputStream getOutputStream() {
		return sout;
	}
	
	/**
	 * Get the remote port of the connection.
	 * @return remote connection port.
	 */
	public int getPort() {
		return sock.getPort();
	}

	/**
	 * Initializes the data buffers of a <tt>Socket</tt>.
	 * @param bufsize starting size of data buffer.
	 */
	public void init(int bufsize) {
		iBuf  = new byte[bufsize];
		oBuf  = new byte[bufsize];
		iPos = oPos = iEnd = 0;
	}
	
	/**
	 * A <tt>Socket</tt> can be a wrapper around an existing
	 * socket.
	 * @param sock existing <tt>Socket</tt> to treat as internal.
	 * @exception java.io.IOException exception.
	 */
	public void init(java.net.Socket sock) throws IOException {
		this.sock = sock;
		sin  = this.sock.getInputStream();
		sout = this.sock.getOutputStream();
	}

/**
 * Sets up this <tt>Socket</tt> from an existing one.  The new
 * <tt>Socket</tt> gets its own buffers.  If shared, the streams
 * of the existing socket are used; otherwise a new connection
 * is made with the existing socket's settings.
 * @param sock the <tt>Socket</tt> object to copy from.
 * @param bufsize the buffer size for new or shared sockets.
 * @param shared if true, streams are shared (for logical sockets)
 * @exception java.io.IOException exception.
 */
	public void newSocket(Socket sock, int bufsize, boolean shared)
																throws IOException {
		type = sock.type;
		if (sock.sock == null && type != HTTP)
			throw new IOException("Connection closed");
		if (shared) {
			this.sin  = sock.sin;
			this.sout = sock.sout;
			this.iBuf = new byte[bufsize];
			this.oBuf = new byte[bufsize];
			this.iPos = this.oPos = this.iEnd = 0;
		} else {
			if (type != DIRECT && type != HTTP) {
				this.addr = sock.getInetAddress();
				this.port = sock.getPort();
				this.uid  = sock.uid;
				this.pwd  = sock.pwd;
			}
			newSocket(sock.host, sock.port, sock.cgi, bufsize);
		}
	}

	/**
	 * Creates the connection for a <tt>Socket</tt>.  It uses the
	 * current connection type to know if it needs to issue proxy
	 * protocol handshakes, etc., or actually be HTTP.
	 * <P>
	 * @param host target host.
	 * @param port target port.
	 * @param cgi CGI location for HTTP connections.
	 * @param bufsize the buffer size for the socket.
	 * @exception java.io.IOException exception.
	 */
	public void newSocket(String host, int port, String cgi, int bufsize)
																throws IOException {

        int   handshake = 0;

		iBuf  = new byte[bufsize];
		oBuf  = new byte[bufsize];

		// Handshaking is needed if any proxy protocol is allowed

		if ((type & (SOCKS | TUNNEL)) != DIRECT)
			handshake = 1;

		// No proxy protocol: connect directly, falling back
		// to HTTP CGI streams

		if (handshake == 0) {
			IOException why = null;

			if (type != HTTP) {
				try {
					connect(host, port);
				} catch (IOException e) {
					type = HTTP;
					why = e;
				}
			}
			if (type == HTTP)
				try {
					sin  = new URLInputStream();
					sout = new URLOutputStream(host, port, cgi,
								(URLInputStream) sin);
				} catch (IOException e) {
					throw why != null? why: e;
				}
		} else {
			if (uid != null && pwd == null)
				pwd = "";

			// Try the proxy protocols in the order TUNNEL,
			// SOCKS v5, SOCKS v4 (if allowed) until one connects.

			if (handshake != 0 && (type & TUNNEL) != 0) {
				connect(this.host, this.port);
				send("CONNECT " + host + ':' + Integer.toString(port));
				if (uid == null)
					send(HTTP_2CRLF);
				else {
					send(HTTP_CRLF);
					send(PROXY_AUTH);
					send(base64(uid + ':' + pwd));
					send(TWO_CRLF);
				}
				String reply = null;
				try {
					flushOutput();
					reply = readLn();
					while (readLn().length() != 0);
				} catch (IOException e) {}
				if (reply != null) {
					int xPos = reply.indexOf(' ');
					if (!reply.startsWith("HTTP/") || xPos <= 0 ||
						 !reply.substring(xPos).trim().startsWith("200 ")) {
						throw new IOException(reply);
					}
					handshake = 0;
				}
			}
			if (handshake != 0 && (type & SOCKS_V5) != 0) {
				connect(this.host, this.port);
				int auth = S5_NO_AUTH | S5_REQ_METH;
				if (uid != null)
					auth |= S5_UID_PWD;
				send(auth, 3);
				flushOutput();
				int ver, method;
				try {
					ver = read();
					method = read();
				} catch (IOException ioe) {
					method = ver = -1;
				}
				if (ver == 5 && (method == S5_NO_AUTH || method == S5_UID_PWD)) {
					if (method == S5_UID_PWD) {
						send(1);
						send(uid.length());
						send(uid);
						send(pwd.length());
						send(pwd);
					}
					send(S5_CONNECT, 4);
					send(host.length());
					send(host);
					send(port, 2);
					flushOutput();
					byte[] auttest = new byte[4];
					if (method == S5_UID_PWD)
						readBytes(auttest, 0, 2);
					if (method != S5_UID_PWD ||
							(method == S5_UID_PWD && auttest[1] == 0)) {
						readBytes(auttest, 0, 4);
						switch (auttest[3]) {
						case 1:		// IP4
							readBytes(6);
							break;
						case 3:		// string
							readBytes(read(1));
							readBytes(2);
							break;
						case 4:		//IP6
							readBytes(18);
							break;
						default:
							throw new IOException("Bad SOCKS v5 server");
						}
					}
					handshake = auttest[1] == 0? 0: 1;
					if (handshake != 0)
						throw new IOException("SOCKS v5 proxy authentication failed");
				}
			}
			for (int attempt = 0; handshake != 0 && (type & SOCKS_V4) != 0;
														attempt++) {
				if (attempt >= 2)
					break;
				connect(this.host, this.port);
				send(S4_CONNECT | (port & 0xffff), 4);
				if (attempt == 0)
					send(255, 4);
				else
					send(InetAddress.getByName(host).getAddress());
				if (uid != null)
					send(uid);
				send(0);
				if (attempt == 0) {
					send(host);
					send(0);
				}
				flushOutput();
				try {
					byte[] reply = readBytes(8);
					if ((reply[0] == 0 || reply[0] == 4) && reply[1] == 90)
						handshake = 0;
				} catch (IOException ioe) {}
			}
			if (handshake != 0) {
				throw new IOException("Cannot connect through proxy server");
			}
			addr = getInetAddress();
		}
		this.host = host;
		this.port = port;
		this.cgi  = cgi;
	}

	/**
	 * A simple <tt>String</tt> constructor creates a string from
	 * a byte array, treating each byte as an unsigned 8 bit
	 * character value.
	 * @param buffer byte array to convert.
	 * @return string as characters.
	 */
	public static String newString(byte[] buffer) {
		int ix = buffer.length;
		char[] cbuffer = new char[ix];

		while (ix-- > 0)
			cbuffer[ix] = (char) (0xff & buffer[ix]);
		return String.copyValueOf(cbuffer);
	}
	
	/**
	 * Checks if the <tt>Socket</tt> is on an SSL connection.
	 * @return true if there the socket is on an SSL line.
	 */
	public boolean onSSL() {
		return ssl != null;
	}

	/**
	 * Peek at the next input byte.
	 * @return data type at the head of the input stream.
	 * @exception java.io.IOException exception.
	 */
	public int peek() throws IOException {
		fill(1);
		return 0xff & iBuf[iPos];
	}

	/**
	 * Method returns the next byte from an input stream.
	 * @return data type at the head of the input stream.
	 * @exception java.io.IOException exception.
	 */
	public int read() throws IOException {
		fill(1);
		return 0xff & iBuf[iPos++];
	}

	/**
	 * Method reads a byte array up to a delimiter (and removes it).
	 * @param delim end token (will not be part of the result).
	 * @exception java.io.IOException exception.
	 */
	public byte[] read(byte delim) throws IOException {
		int fxPos, lim, buflim;
		byte[] buf = iBuf;
		byte[] line = new byte[0];
		boolean done = false;

		int len = 0;

		// Look for the delimiter in the filled buffer

		do {
			lim = fill(1) + (fxPos = iPos);

			for ( ; fxPos < lim; fxPos++) {
				if (buf[fxPos] == delim) {
					done = true;
					break;
				}
			}

			// Delta represents the number of bytes we
			// consumed if found, or all of them if not

			int delta = fxPos - iPos;

			// Save and expand the next line byte array

			byte[] last = line;
			line = new byte[delta + len];
			if (len > 0)
				System.arraycopy(last, 0, line, 0, len);
			System.arraycopy(buf, iPos, line, len, delta);
			iPos += delta;
			len  += delta;
		} while (!done);
		iPos++;   // skip the delimiter
		return line;
	}

	/**
	 * Read bytes and returns an integer value of a given
	 * length.  Integers are stored 8 bits per byte, most
	 * significant first.  Up to four bytes can be read, with
	 * higher numbers resulting in undetermined values.  Reads
	 * of fewer than four bytes return a non-negative quantity,
	 * while four byte reads return signed numbers.
	 * @param len number of bytes to read (1-4).
	 * @exception java.io.IOException exception.
	 */
	public int read(int len) throws IOException {
		byte[] buf = iBuf;

		fill(len);
		iPos += len;
		int result = 0xff & buf[iPos - 1];
		if (len > 1)
			result |= (0xff & buf[iPos - 2]) << 8;
		if (len > 2)
			result |= (0xff & buf[iPos - 3]) << 16;
		if (len > 3)
			result |= buf[iPos - 4] << 24;
		return result;
	}

	/**
	 * Read byte array attached to a data descriptor.
	 * This method handles empty array and null returns.
	 * @exception java.io.IOException Bad data type.
	 * @return array of bytes (or null if flagged null).
	 */
	public byte[] readArray() throws IOException {
		int c = read();
		if (c == NULL_OBJECT)
			return null;
		if (c == EMPTY_OCTET_STR)
			return new byte[0];
		if ((c & OCTET_STR_MASK) != OCTET_STRING)
			throw BadData;
		return readBytes(read(c & 0x03));
	}

	/**
	 * Read bytes into a new byte array.
	 * @param len number of bytes to read.
	 * @exception java.io.IOException exception.
	 */
	public byte[] readBytes(int len) throws IOException {
		byte[] bx = new byte[len];
		readBytes(bx, 0, len);
		return bx;
	}

	/**
	 * Reads bytes into a byte array to a given size,
	 * starting at a convenient offset.  Returns when the
	 * given number of bytes have been inserted at the array.
	 * @param bx buffer to build into.
	 * @exception java.io.IOException exception.
	 */
	public void readBytes(byte[] bx, int start, int len) throws IOException {
		byte[] buf = iBuf;
		int amt;

		if (len <= 0)
			return;
		do {
			if ((amt = fill(1)) > len)
				amt = len;
			System.arraycopy(buf, iPos, bx, start, amt);
			start += amt;
			iPos  += amt;
		} while ((len -= amt) > 0);
	}

	/**
	 * Read an integer.  Values from -64 to 127 come in a single
	 * byte; others come as a 0x80 (positive) or 0x90 (negative)
	 * type byte carrying the length, followed by 1-4 magnitude bytes.
	 * @exception java.io.IOException exception.
	 * @return integer value.
	 */
	public int readInt() throws IOException {
		int c = read();
		if (c <= 0x7f)
			return c;
		else if (c >= 0xc0)
			return c | 0xffffffc0;
		if ((c & 0xe0) != 0x80 || (c & 0xf) > 4)
			throw BadData;
		int value = read(c & 0xf);
		return (c & 0x10) == 0? value: -value;
	}

	/**
	 * Method reads a String from the current connection until
	 * it finds EOL, and trims it.
	 * @exception java.io.IOException exception.
	 */
	public String readLn() throws IOException {
		return newString(read((byte) '\n')).trim();
	}

	/**
	 * Relays traffic.  This method is a loop waiting for data
	 * to come in, and then writing it to the output stream as
	 * it arrives.  setRelay() must be called first so that the
	 * input and output buffers are shared.
	 * @exception java.io.IOException exception.
	 */
	public void relay() throws IOException {
		while (true) {
			oPos = fill(1);
			flushOutput();
			iEnd = 0;
		}
	}

	/**
	 * Method inserts a single byte into the buffer.
	 * The only time this method will block is when
	 * the buffer is filled and it must be flushed.
	 * @param byt one byte to add to buffer.
	 * @exception java.io.IOException exception.
	 */
	public void send(int byt) throws IOException {
		if (oBuf.length - oPos < 1)
			flushOutput();
		oBuf[oPos++] = (byte) byt;
	}

	/**
	 * Writes an integer into the buffer,
	 * the most significant byte first.  Only 4
	 * bytes, or less are allowed, anything higher
	 * results in undetermined values.  If you need
	 * to send a byte, use send(int) instead.
	 * <P>
	 * @param bytes input value to send.
	 * @param bytesNeeded how many bytes need
	 *    to be set in buffer.
	 * @exception java.io.IOException exception.
	 */
	public void send(int bytes, int bytesNeeded) throws IOException {
		byte[] buf = oBuf;

		if (buf.length - oPos < bytesNeeded)
			flushOutput();
		int opos = oPos + bytesNeeded - 1;
		buf[opos] = (byte) bytes;
		if (bytesNeeded > 1)
			buf[opos - 1] = (byte) (bytes >> 8);
		if (bytesNeeded > 2)
			buf[opos - 2] = (byte) (bytes >> 16);
		if (bytesNeeded > 3)
			buf[opos - 3] = (byte) (bytes >> 24);
		oPos += bytesNeeded;
	}

	/**
	 * Method add a string to the buffer.  The existing buffer
	 * content is maintained.
	 * @param string text String.
	 * @exception java.io.IOException exception.
	 */

	public void send(String string) throws IOException {
		byte[] buf = oBuf;
		int opos = oPos;
		int avail = buf.length - opos;
		int lim = string.length();
		int ix = 0;

		while (lim >= avail) {	// fill and write out whole buffers
			lim -= avail;
			while (avail-- > 0)
				buf[opos++] = (byte) string.charAt(ix++);
			sout.write(buf, 0, avail = buf.length);
			opos = 0;
		}
		while (lim-- > 0)
			buf[opos++] = (byte) string.charAt(ix++);
		oPos = opos;
	}

	/**
	 * Write raw bytes to the queue.  Flushes output buffer
	 * and then writes data directly to output stream, or
	 * copies it to output buffer if small enough.
	 * @param bytes byte array to send directly as packet
	 *              data.
	 * @exception java.io.IOException exception.
	 */
	public void send(byte[] bytes) throws IOException {
		send(bytes, 0, bytes.length);
	}

	/**
	 * Write raw bytes to the queue.  Copies them into the buffer
	 * starting at the current position, or flushes the buffer
	 * and writes them directly if they do not fit.
	 * @param bytes array to send directly as packet data.
	 * @param start off set to start data extraction from.
	 * @param len extract amount.
	 * @exception java.io.IOException exception.
	 */
	public void send(byte[] bytes, int start, int len) throws IOException {
		if (oBuf.length - oPos < len) {
			flushOutput();
			sout.write(bytes, start, len);
		} else {
			System.arraycopy(bytes, start, oBuf, oPos, len);
			oPos += len;
		}
	}

	/**
	 * Method writes a string as an octet string to the queue.
	 * @param object string object (or null if nothing).
	 * @exception java.io.IOException exception.
	 */
	public void sendArray(String object) throws IOException {
		if (object == null)
			send(NULL_OBJECT);
		else {
			int len = object.length();
			if (len == 0) {
				send(EMPTY_OCTET_STR);
				return;
			}
			sendObj(OCTET_STRING, len);
			send(object);
		}
	}
		
	/**
	 * Method writes a byte array as an octet string to the queue.
	 * @param object byte array (or null if nothing).
	 * @exception java.io.IOException exception.
	 */
	public void sendArray(byte[] object) throws IOException {
		if (object == null)
			send(NULL_OBJECT);
		else {
			int len = object.length;
			if (len == 0) {
				send(EMPTY_OCTET_STR);
				return;
			}
			sendObj(OCTET_STRING, len);
			send(object, 0, len);
		}
	}
		
	/**
	 * Writes an integer to the queue.  Values from -64 to 127
	 * are sent as a single byte; others are sent with a 0x80
	 * (positive) or 0x90 (negative) type byte and the magnitude.
	 * @param object integer to write.
	 * @exception java.io.IOException exception.
	 */
	public void sendInt(int object) throws IOException {
		if (object >= -64 && object <= 127)
			send(object);
		else if (object > 0)
			sendObj(0x80, object);
		else
			sendObj(0x90, -object);
	}
	
	/**
	 * Method writes a single integer info to the queue,
	 * preceded by a type byte carrying its length.
	 * @param type object data type.
	 * @param object integer to write.
	 * @exception java.io.IOException exception.
	 */
	public void sendObj(int type, int object) throws IOException {
		byte[] buf = oBuf;
		int rem = object;

		//  Write entire object into buffer

		int size = rem >>> 24 > 0? 4: rem < 0x100? 1:
							rem < 0x10000? 2: 3;
		if (buf.length - oPos < size + 1)
			flushOutput();
		buf[oPos] = (byte) (type | size);
		int opos = oPos + size;
		buf[opos] = (byte) rem;
		if (size > 1)
			buf[opos - 1] = (byte) (rem >> 8);
		if (size > 2)
			buf[opos - 2] = (byte) (rem >> 16);
		if (size > 3)
			buf[opos - 3] = (byte) (rem >> 24);
		oPos += size + 1;
	}
	
	/**
	 * This method sets up this Socket and a partner Socket
	 * for relaying.  The output streams are swapped, the
	 * partner's buffers become this Socket's output buffer,
	 * and this Socket's output buffer becomes its input
	 * buffer.  Pending input is moved to the front of the
	 * input buffer.
	 * @param s partner Socket.
	 */
	public void setRelay(Socket s) {
		OutputStream sout = s.sout;

		s.sout = this.sout;
		this.sout = sout;
		s.iBuf = s.oBuf = this.oBuf;
		this.oBuf = this.iBuf;
		if (iPos > 0) {
			System.arraycopy(iBuf, iPos, iBuf, 0, iEnd - iPos);
			iEnd  -= iPos;
			iPos = 0;
		}
	}

}
