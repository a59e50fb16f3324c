/*
 * Runs a TLS client over a pair of given streams, with an SSLEngine from the JVM's default
 * SSLContext. The constructor completes the handshake before returning. Bytes written to the
 * output stream are encrypted by wrap and flushed at once. Reads unwrap records into appIn and
 * then serve bytes from it. appIn stays in read mode between calls: unwrap compacts it on entry
 * and flips it back on exit. Network and application buffers double whenever the engine reports
 * them too small.
 */
package ids.ssl;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;

/**
 * The client side of TLS over a pair of existing streams, trusting what the JVM trusts.
 */
public class SSLSocket {
	private final InputStream in;
	private final OutputStream out;
	private final SSLEngine engine;
	/**
	 * netIn stays in write mode and keeps undecoded bytes across calls. netOut is cleared before
	 * every wrap step.
	 */
	private ByteBuffer netIn, appIn, netOut;
	private final InputStream sin = new InputStream() {
		public int read() throws IOException {
			byte[] b = new byte[1];
			// The mask keeps byte 0xFF from reading as -1, which would mean end of stream.
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
		}
		public int read(byte[] b, int off, int len) throws IOException {
			return SSLSocket.this.read(b, off, len);
		}
		public int available() {
			// This counts only bytes already decrypted and never touches the underlying stream.
			return appIn.remaining();
		}
	};
	private final OutputStream sout = new OutputStream() {
		public void write(int b) throws IOException {
			write(new byte[] {(byte) b}, 0, 1);
		}
		public void write(byte[] b, int off, int len) throws IOException {
			// Every write is encrypted and flushed right away, so many small writes give many
			// small records.
			wrap(ByteBuffer.wrap(b, off, len));
		}
		public void flush() throws IOException {
			out.flush();
		}
	};

	public SSLSocket(InputStream in, OutputStream out, SSLContext ctx) throws IOException {
		this.in = in;
		this.out = out;
		try {
			engine = javax.net.ssl.SSLContext.getDefault().createSSLEngine();
		} catch (GeneralSecurityException e) {
			throw new IOException(e.toString());
		}
		engine.setUseClientMode(true);
		int size = engine.getSession().getPacketBufferSize();
		netIn = ByteBuffer.allocate(size);
		netOut = ByteBuffer.allocate(size);
		appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
		// Flipping a new buffer sets position and limit to 0, so appIn starts empty and in read
		// mode.
		appIn.flip();
		engine.beginHandshake();
		while (handshake(engine.getHandshakeStatus()))
			;
	}

	public InputStream getInputStream() {
		return sin;
	}

	public OutputStream getOutputStream() {
		return sout;
	}

	/** Takes one handshake step; false once there is none to take. */
	private boolean handshake(HandshakeStatus hs) throws IOException {
		switch (hs) {
		case NEED_TASK:
			// Delegated tasks run on the calling thread until none are left.
			for (Runnable r; (r = engine.getDelegatedTask()) != null; ) r.run();
			return true;
		case NEED_WRAP:
			// An empty source still makes the engine produce its handshake records.
			wrap(ByteBuffer.allocate(0));
			return true;
		case NEED_UNWRAP:
			if (unwrap() < 0) throw new EOFException("TLS handshake closed");
			return true;
		default:
			return false;
		}
	}

	private void wrap(ByteBuffer src) throws IOException {
		// The do-while wraps at least once, which the empty handshake source needs.
		do {
			netOut.clear();
			SSLEngineResult r = engine.wrap(src, netOut);
			if (r.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
				// Nothing was consumed, so the same source is retried with the doubled buffer.
				netOut = ByteBuffer.allocate(netOut.capacity() * 2);
				continue;
			}
			// After wrap, netOut's position is the number of bytes produced.
			out.write(netOut.array(), 0, netOut.position());
			if (r.getStatus() == SSLEngineResult.Status.CLOSED) throw new EOFException("TLS closed");
			if (r.getHandshakeStatus() == HandshakeStatus.NEED_TASK) handshake(HandshakeStatus.NEED_TASK);
		} while (src.hasRemaining());
		out.flush();
	}

	/** Unwraps one record into appIn, reading from the stream as needed; -1 at its end. */
	private int unwrap() throws IOException {
		// Unread decrypted bytes are kept; the finally block flips appIn back to read mode on
		// every exit.
		appIn.compact();
		try {
			for (;;) {
				netIn.flip();
				SSLEngineResult r = engine.unwrap(netIn, appIn);
				netIn.compact();
				switch (r.getStatus()) {
				case OK:
					// OK can produce 0 bytes, for example on a handshake record, so read keeps
					// looping until data arrives.
					return r.bytesProduced();
				case CLOSED:
					return -1;
				case BUFFER_OVERFLOW:
					ByteBuffer b = ByteBuffer.allocate(appIn.capacity() * 2);
					appIn.flip();
					appIn = b.put(appIn);
					break;
				case BUFFER_UNDERFLOW:
					// A full buffer that still lacks a whole record is doubled before more is
					// read.
					if (!netIn.hasRemaining()) {
						ByteBuffer n = ByteBuffer.allocate(netIn.capacity() * 2);
						netIn.flip();
						netIn = n.put(netIn);
					}
					// The read goes straight into the backing array after the buffered bytes.
					int got = in.read(netIn.array(), netIn.position(), netIn.remaining());
					if (got < 0) return -1;
					netIn.position(netIn.position() + got);
					break;
				}
			}
		} finally {
			appIn.flip();
		}
	}

	private int read(byte[] b, int off, int len) throws IOException {
		while (!appIn.hasRemaining()) {
			if (unwrap() < 0) return -1;
			// Handshake steps the engine asks for after a record are done before the next read.
			while (handshake(engine.getHandshakeStatus()))
				;
		}
		// The read returns only what is decrypted, which can be fewer bytes than len.
		len = Math.min(len, appIn.remaining());
		appIn.get(b, off, len);
		return len;
	}
}
