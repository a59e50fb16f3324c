package ids.sql;

import ids.net.Socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

import sun.io.CharToByteConverter;

/**
 * Input stream that either returns a statement's stream data fetched from the server block by
 * block, or pushes its own source to the server in chunks through sendData. Type 2 pairs each data
 * byte with a zero byte, and type 3 reads text.
 */
public class IDSStream extends InputStream {
protected IDSStatement stmt;                       // statement owning this stream

protected InputStream in;                          // source of data to send
protected int type;                                // stream type
protected boolean hex;                             // true if hex conv reqd.
protected Reader rd;                               // source of text to send
protected CharToByteConverter ctb;                 // char to byte converter

private char cBuf[];                               // character buffer
private byte iBuf[];                               // incoming  buffer
private int iPos;                                  // incoming  buffer pos
private int iEnd;                                  // incoming  buffer end
private boolean iOdd;                              // incoming  odd byte flag
private int iMax;                                  // incoming  max length

private static byte hexTable[]                     // hex conversion table
  = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

/**
  * Construct a new IDSStream.
  *
  * @param stmt    statement using this stream
  * @param in      source of the data to send
  * @param max     maximum length to read
  * @param flags   type in the low two bits, 0x04 set for hex
  */
protected IDSStream(IDSStatement stmt, InputStream in, int max, int flags) {

    this.stmt = stmt;
    this.in   = in;
    type      = flags & 0x03;
    // A max of zero or less means no limit.
    iMax      = max > 0 ? max : Integer.MAX_VALUE;
}


/**
  * Construct a new IDSStream reading text.
  *
  * @param stmt    statement using this stream
  * @param rd      source of the text to send
  * @param max     maximum length to read
  */
protected IDSStream(IDSStatement stmt, Reader rd, int max) {

  this(stmt, (InputStream)null, max, 3);

  this.rd = rd;                            // reader
}


/**
  * Construct a new IDSStream with partial data.
  *
  * @param stmt    statement using this stream
  * @param iBuf    partial data buffer
  * @param max     maximum length to read
  * @param flags   type in the low two bits, 0x04 set for hex
  */
protected IDSStream(IDSStatement stmt, byte [] iBuf, int max, int flags) {

  this.stmt = stmt;
  type      = flags & 0x03;

  // With no max, the limit is the length of the given buffer before any hex expansion.
  iMax      = max > 0 ? max : iBuf.length;

  if (hex = (flags & 0x04) != 0) {         // if hex conversion reqd

    byte nBuf[] = new byte[iBuf.length << 1];

    // Each byte becomes two hex digits, high digit first, so 0x3C gives '3','C' and the buffer
    // doubles in length.
    for (int i = iBuf.length, j = nBuf.length; i > 0; ) {
      int k = iBuf[--i] & 0x00ff;

      nBuf[--j] = hexTable[k & 0x000f];
      nBuf[--j] = hexTable[k >> 0x04];
    }

    iBuf = nBuf;
  }

  this.iBuf = iBuf;

  iPos = 0;
  iEnd = iBuf.length;
  iOdd = false;

}


/**
  * Return the number of bytes left before the maximum length
  * is reached.
  */
public int available() {

  return iMax > iPos ? iMax - iPos : 0;
}


/**
  * Close the IDSStream. This subroutine terminates
  * the flow of data for this stream.
  *
  * @exception  IOException  if an I/O error occurs.
  */
public void close() throws IOException {

    // Holding the statement lock keeps this request from interleaving with other traffic on the
    // statement. Clearing stmt makes later closes do nothing and makes fill report end of data.
    if (stmt != null) {                       // if still active
        synchronized (stmt.lock) {

            stmt.request(0);
            stmt = null;                      // prevent double close
        }
    }
}


/**
  * Refill the inbound buffer once all of its data has been read.
  *
  * @return the number of bytes available in the buffer, or -1 at end
  */
protected int fill() throws IOException {

  int l;

  if ((l = iEnd - iPos) == 0) {            // if buffer exhausted

    if (stmt == null) return -1;

    // Rebases the limit on the new buffer start, so available() is unchanged by the reset.
    iMax -= iPos;                          // adjust max
    iEnd  = 0;
    iPos  = 0;

    try {
        synchronized (stmt.lock) {
            stmt.request(3);                   // request stream data

            boolean more = stmt.verify(204);   // true if more data follows

            l = stmt.readInt();                // length of block(s)

            // A block of zero or less leaves the buffer empty, and the method then reports end of
            // data.
            if (l > 0) {                       // if server has data

                int m = l;

                if (hex) l <<= 1;

                // The buffer is sized for the expanded length, but only the m raw bytes are read
                // into the front of it.
                if (l > iBuf.length) iBuf = new byte[l];  // bigger buffer

                stmt.readBytes(iBuf, 0, m);         // read data

                iEnd = l;

                if (hex) {
                    // Expands in place from the end, because each output pair lands at or beyond
                    // its source byte. Going forward would overwrite bytes not yet read.
                    for (byte nBuf[] = iBuf; m > 0; ) {
                        int k = nBuf[--m] & 0x00ff;

                        nBuf[--l] = hexTable[k & 0x000f];
                        nBuf[--l] = hexTable[k >> 0x04];
                    }

                    l = iEnd;
                }
            }

            // After the last block, the next fill on an empty buffer returns -1.
            if (!more) stmt = null;           // all data received
        }

    } catch (SQLException e) {

        throw new IOException(e.getMessage());
    }

    if (l <= 0) return -1;
  }

  return l;
}

/**
  * Read a single byte of data.
  * <p>
  * This method blocks until input data is available,
  * the end of the stream is detected, or an exception is thrown.
  *
  * @exception  IOException  if an I/O error occurs.
  */
public int read() throws IOException {

  if (fill() == -1) return -1;

  if (type == 2) {

    // iOdd true means the zero byte was just returned and the data byte is still pending.
    if((iOdd = !iOdd) == true) return 0;
  }

  return iBuf[iPos++] & 0x00ff;
}

/**
  * Read into an array of bytes.
  * <p>
  * This method blocks until some input is available.
  *
  * @param      b   the buffer into which the data is read.
  *
  * @return   the number of bytes read, or <code>-1</code> if the end of
  *             the stream is reached.
  *
  * @exception  IOException  if an I/O error occurs.
  */
public int read(byte b[]) throws IOException {

  return read(b, 0, b.length);
}

/**
  * Read into an array of bytes.
  * <p>
  * This method blocks until some input is available.
  * <p>
  *
  * @param      b     the buffer into which the data is read.
  * @param      off   an int specifying the offset into the data.
  * @param      len   an int specifying the number of bytes to read.
  *
  * @return   the number of bytes read, or <code>-1</code> if the end of
  *             the stream is reached.
  *
  * @exception  IOException  if an I/O error occurs.
  */
public int read(byte b[], int off, int len) throws IOException {

  int l;

  if ((l = fill()) == -1) return -1;

  if (type == 2) {

      if (len <= 0) return 0;

      // Each stored byte yields two output bytes, less one if its zero byte was already returned.
      int p = l << 1;

      if (iOdd) p--;

      if (p > len) p = len;

      byte nBuf[] = iBuf;

      int  oPos = iPos;
      int  nPos = off;

      if (iOdd) {
        iOdd = false;

        b[nPos++] = nBuf[oPos++];
        p--;
      }

      // Writes whole zero-and-data pairs, then a lone zero byte if one place is left.
      boolean half = (p & 1) != 0;

      for (p >>= 1; p-- > 0; ) {

        b[nPos++] = 0;
        b[nPos++] = nBuf[oPos++];
      }

      if (iOdd = half) b[nPos++] = 0;

      iPos = oPos;

      return nPos - off;
  }
  else {

    if (l > len) l = len;

    System.arraycopy(iBuf, iPos, b, off, l);

    iPos += l;

    return l;
  }
}

/**
  * Send the stream's data to the server.
  */
protected void sendData() throws IOException, SQLException {

    // Sends at most 65536 bytes per block, fewer when the limit is smaller.
    int l = iMax < 0x010000 ? iMax : 0x010000;
    int m, k;

    boolean more;

    // allocate buffers

    if (type != 3) {
        iBuf = new byte[l];
    }
    else {

        ctb = (stmt.encoder == null) ? CharToByteConverter.getDefault() :
              CharToByteConverter.getConverter(stmt.encoder);

        cBuf = new char[l];
        // Sized so that converting l chars always fits.
        iBuf = new byte[l * ctb.getMaxBytesPerChar()];
    }

    do {

        try {

            if (l > iMax) l = iMax;   // can't exceed specified maxLength

            if (type != 3) {

                m = in.read(iBuf, 0, l);

                // A byte pair split by the source is completed, so no data byte is dropped.
                if (type == 2 && (m & 1) != 0 && m < l && (k = in.read()) >= 0) iBuf[m++] = (byte) k;
            }

            else {

                int n = rd.read(cBuf, 0, l);

                m = ctb.convert(cBuf, 0, n, iBuf, 0, iBuf.length);

                ctb.reset();
            }

        }
        // The wire can't end an upload short, so a failing source gives up the connection.
        catch (IOException e) { stmt.lock.closeSocket(); throw e; }

        if (m <= 0) {
            m = 0;
            more = false;
        }
        else {                              // if still have data

            // Reaching the limit ends sending even when the source has more.
            more  = (iMax -= m) > 0;        // more if maxLength allows

            if (type == 2) {                // keep the low byte of each byte pair

                byte[] nBuf = iBuf;

                // Keeps the odd-index bytes, so 00 41 00 42 becomes 41 42 and m halves to 2.
                for (m >>= 1, k = 0; k < m; k += 1) {
                    nBuf[k] = nBuf[(k << 1) + 1];
                }
            }
        }

        stmt.request(131);
        stmt.sendInt(more ? 1 : 0);              // more flag

        stmt.sendObj(Socket.OCTET_STRING, m);  // length of data (or zero)
        stmt.send(iBuf, 0, m);                   // send data
        stmt.flushOutput();

        // Waits for the server only between blocks. The final block, which may be empty, is not
        // waited on.
        if (more) stmt.verify(0);                // wait for it

    } while (more);                              // until no more data
}

}
