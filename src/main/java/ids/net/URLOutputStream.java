package ids.net;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;

// Counterpart of URLInputStream, a UrlConnection wrapper.

public class URLOutputStream extends OutputStream 
{
    protected OutputStream sout; // Tunnel output stream
    protected URLConnection conn;
    protected URLInputStream tin; // The counterpart in stream
    protected String host;
    protected int    port;
    protected String path;
    private boolean hot; // True if output started

    private static String OCTET_STREAM = "application/octet-stream";

    public URLOutputStream (String hst, int p,
			    String pth, URLInputStream ni)
	throws IOException
    {
	host = hst;
	port = p;
	tin = ni;
	// Lets the input side ask this stream for more data when it runs dry.
	tin.tout = this;

	// Get session
	StringBuffer sb = new StringBuffer(pth);
	// The trailing '?' asks the server for a session id and is replaced by the reply below.
	sb.append("/conn?IDSS_SID=?");
	path = sb.toString();
	// Writing first makes doWrite() open the connection that connect() then sends.
	write(Socket.CLIENT_REQUEST); // Session request marker
	// With false, no reply is queued on the input side; the session id is read here instead.
	connect(false);
	InputStream cin = conn.getInputStream();

	// Read reply
	sb.setLength(sb.length() - 1);
	int  c;
	// The reply line, up to its newline, is appended after "IDSS_SID=" to form the session path.
	while ((c = cin.read()) != -1 && c != 0x0A)
	    sb.append((char)c);
	cin.close();
	if (c != 0x0A)
	    throw new IOException("No HTTP tunneling at " + host + ':' + port);
	path = sb.toString();
	// The next write opens a fresh connection under the session path.
	hot = false;
    }

    /**
     * Nothing to release; each request uses its own connection.
     */
    public void close() throws IOException
    {
    }

    // Establish session with the server
    private void connect (boolean real) throws IOException
    {
	// Recoverable failures fall through to the retry logic below; all others propagate.
	for (;;) { // One loop for all recoverable exceptions
	    try {
		conn.connect();
		// Absent receiver does not indicate an error
		if (conn.getContentLength() > 0 && real &&
			conn.getContentType().equals(OCTET_STREAM))
		    tin.add(conn.getInputStream());
		return;
	    } catch (FileNotFoundException e) {
		// During the handshake the original exception propagates; later it means the session is
		// gone.
		if (real)
		    throw new IOException("HTTP Tunnel session expired");
		throw e;
	    } catch (SocketException e) {
		String m = e.getMessage();
		if (!m.equals("socket was closed"))
		    throw e;
	    } catch (IOException e) {
		String m = e.getMessage();
		// A null message, or one naming "<null>", counts as recoverable.
		if (m != null && m.indexOf("<null>") < 0)
		    throw e;
	    } catch (NullPointerException e) {
	    }

	    // HTTP thinks that the connection went awry. Try to get this
	    // right.

	    if (!hot) { // Haven't started output
		// Nothing written yet, so a new connection loses no data.
		getConnection(); // Simply start anew
		continue;
	    }

	    // Recovery is only possible when the written bytes are still held in memory.
	    if (!(sout instanceof ByteArrayOutputStream))
		throw new IOException("Fatal HTTP Tunnel error");
	    ByteArrayOutputStream bout = (ByteArrayOutputStream)sout;

	    // A buffered output stream has gone sour. Try to recover
	    // the contents

	    doWrite();
	    // After doWrite() sout is the new connection's stream and bout still holds the old bytes,
	    // which are replayed before the loop connects again.
	    bout.writeTo(sout);
	}
    }

    // The first write opens a new connection for output.
    protected void doWrite () throws IOException
    {
	getConnection();
	// getConnection() must come first, and output must be enabled before getOutputStream().
	conn.setDoOutput(true); // Enable output streaming
	conn.setDoInput(true); // We might get input after all
	conn.setRequestProperty("Content-Type", OCTET_STREAM);
	sout = conn.getOutputStream();
	hot = true;
    }

    public void flush() throws IOException
    {
	if (!hot)
	    return;
	// Sends the buffered request and queues any octet-stream reply for the input side.
	connect(true);
	// The next write starts a new request.
	hot = false;
    }

    // This must be called before setDoOutput
    protected void getConnection () throws IOException
    {
	// A new connection per request; path carries the session id.
	conn = new URL("http", host, port, path).openConnection(); 
	conn.setUseCaches(false); // Always request a new stream
	conn.setAllowUserInteraction(true);
	conn.setRequestProperty("Pragma", "no-cache");
	conn.setRequestProperty("Connection", "Keep-Alive");
    }

    protected void getMore() throws IOException
    {
	// We have dropped the input streams. Request them again

	write(Socket.CLIENT_REQUEST);
	flush();
    }

    public void write (int c) throws IOException
    {
	if (!hot)
	    doWrite();
	sout.write(c);
    }

    public void write (byte buf[]) throws IOException 
    {
	if (!hot)
	    doWrite();
	sout.write(buf, 0, buf.length);
    }

    public void write (byte buf[], int o, int n) throws IOException
    {
	if (!hot)
	    doWrite();
	sout.write(buf, o, n);
    }
}
