package ids.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

// Composite input stream

public class URLInputStream extends InputStream
{
    protected URLOutputStream tout; // Counterpart outstream for cross-talk

    /**
     * The current stream is also the first element of que, so the queue always holds it until it
     * is spent.
     */
    private   InputStream sin   = null; // Current input stream
    private   Vector que  = new Vector(4); // Input stream queue

    // Push input stream
    protected void add (InputStream in)
    {
	if (sin == null)
	    sin = in;
	que.addElement(in);
    }

    public int available() throws IOException
    {
	// Only the current stream is asked; sin stays null until the first add().
	return sin.available();
    }

    public void close() throws IOException
    {
	sin.close();
    }

    // The current source stream is exhausted, move on to the next one
    private void getMore() throws IOException
    {
	if (que.size() == 0) // No more sources
	    return;
	// Element 0 is the current stream, so this drops the one just exhausted.
	que.removeElementAt(0); // Remove spent stream
	if (que.size() == 0) { // Get another one
	    // The counterpart sends a new request; a reply carrying data is added to que through
	    // add().
	    tout.getMore();
	    if (que.size() == 0) // Didn't work, too bad
		return;
	}

	// The next stream is ready
	sin = (InputStream)que.firstElement();
    }

    public int read() throws IOException
    {
	int i = sin.read();
	if (i == -1) { // Drop one stream and go for another
	    getMore();
	    // Retries once only; if no new stream arrived, sin is still the spent one and -1 is
	    // returned.
	    i = sin.read();
	}
	return i;
    }

    public int read (byte buf[]) throws IOException
    {
	return read(buf, 0, buf.length);
    }

    public int read (byte buf[], int o, int n) throws IOException
    {
	int len = sin.read(buf, o, n);
	if (len == -1) { // See the read() routine
	    getMore();
	    len = sin.read(buf, o, n);
	}
	return len;
    }
}
