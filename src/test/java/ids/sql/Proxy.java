/*
 * A daemon thread accepts clients on an ephemeral port and hands each socket to serve on a daemon
 * thread of its own. serve reads the first byte to choose between HTTP CONNECT, SOCKS v5 and SOCKS
 * v4, answers that handshake, then opens the target socket and relays both ways with copy. Only
 * the client-to-target direction is recorded, into first, which a test can read while relays run.
 */
package ids.sql;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A small proxy for the tests: HTTPS CONNECT (Basic auth), SOCKS v5 (user/password) and SOCKS v4,
 * told apart by the first byte. With credentials set it refuses other ones; it counts the bytes
 * that the client sends after the proxy handshake.
 */
class Proxy implements Runnable {
	/**
	 * Port 0 lets the system pick a free port, which port() reports to the tests.
	 */
	final ServerSocket listener = new ServerSocket(0);
	final String uid, pwd;
	/**
	 * Each chunk replaces this with a longer copy instead of growing it in place, so a reader
	 * always gets a whole array. volatile makes the new array visible to other threads.
	 */
	volatile byte[] first = new byte[0];

	Proxy(String uid, String pwd) throws IOException {
		this.uid = uid;
		this.pwd = pwd;
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.start();
	}

	int port() {
		return listener.getLocalPort();
	}

	public void run() {
		try {
			for (;;) {
				Socket s = listener.accept();
				Thread t = new Thread(() -> serve(s));
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Reads byte by byte, so nothing past the newline is consumed. CR bytes are dropped, and EOF
	 * ends the line just as LF does.
	 */
	static String line(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c; (c = in.read()) != '\n' && c >= 0; ) if (c != '\r') b.append((char) c);
		return b.toString();
	}

	void serve(Socket s) {
		try (Socket c = s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String host;
			int port;
			int v = in.read();
			if (v == 'C') {
				// The leading 'C' is already consumed, so the line reads, for example, ONNECT
				// localhost:5000 HTTP/1.1. Field 1 then splits into host localhost and port 5000.
				String[] target = line(in).split(" ")[1].split(":");
				String auth = null;
				// Header names match in any case, and 27 is the length of the prefix, so the
				// substring is the Base64 token. Reading up to the blank line means the relay
				// starts exactly at the tunnelled bytes.
				for (String h; !(h = line(in)).isEmpty(); )
					if (h.toLowerCase().startsWith("proxy-authorization: basic ")) auth = h.substring(27);
				// When uid is null, any credentials, or none, pass.
				if (uid != null && !Base64.getEncoder().encodeToString((uid + ":" + pwd).getBytes()).equals(auth)) {
					out.write("HTTP/1.0 407 Proxy authentication required\r\n\r\n".getBytes());
					return;
				}
				out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
				host = target[0];
				port = Integer.parseInt(target[1]);
			} else if (v == 5) {
				byte[] methods = new byte[in.read()];
				in.readFully(methods);
				// Only the first offered method is looked at: 2 selects user/password, and
				// anything else selects no authentication.
				boolean login = methods[0] == 2;
				out.write(new byte[] {5, (byte) (login ? 2 : 0)});
				if (login) {
					in.read();
					byte[] u = new byte[in.read()];
					in.readFully(u);
					byte[] p = new byte[in.read()];
					in.readFully(p);
					boolean ok = new String(u).equals(uid) && new String(p).equals(pwd);
					out.write(new byte[] {1, (byte) (ok ? 0 : 1)});
					if (!ok) return;
				} else if (uid != null) {
					return;
				}
				// Skips the version, command, reserved and address-type bytes. The address is then
				// read as a length-prefixed host name.
				in.readFully(new byte[4]);
				byte[] h = new byte[in.read()];
				in.readFully(h);
				host = new String(h, StandardCharsets.ISO_8859_1);
				port = in.readUnsignedShort();
				out.write(new byte[] {5, 0, 0, 1, 127, 0, 0, 1, 0, 0});
			} else {
				// SOCKS v4: the version byte already went into v, and this read drops the command
				// byte.
				in.read();
				port = in.readUnsignedShort();
				byte[] ip = new byte[4];
				in.readFully(ip);
				String user = line0(in);
				// An address of the form 0.0.0.x marks SOCKS 4a, where a NUL-ended host name
				// follows the user id.
				host = ip[0] == 0 && ip[1] == 0 && ip[2] == 0 ? line0(in) : java.net.InetAddress.getByAddress(ip).getHostAddress();
				if (uid != null && !uid.equals(user)) {
					out.write(new byte[] {0, 91, 0, 0, 0, 0, 0, 0});
					return;
				}
				out.write(new byte[] {0, 90, 0, 0, 0, 0, 0, 0});
			}
			// The reverse copy runs on its own thread while this one copies client to target.
			// Leaving this block closes the target socket.
			try (Socket t = new Socket(host, port)) {
				Thread back = new Thread(() -> copy(t, s, false));
				back.setDaemon(true);
				back.start();
				copy(s, t, true);
			}
		} catch (IOException e) {
		}
	}

	static String line0(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		// Stops at a NUL byte or at EOF (-1).
		for (int c; (c = in.read()) > 0; ) b.append((char) c);
		return b.toString();
	}

	void copy(Socket from, Socket to, boolean keep) {
		try {
			byte[] b = new byte[8192];
			for (int n; (n = from.getInputStream().read(b)) > 0; ) {
				// A chunk is appended whole, so first can end above 4096 bytes by up to one
				// buffer.
				if (keep && first.length < 4096) {
					byte[] f = java.util.Arrays.copyOf(first, first.length + n);
					System.arraycopy(b, 0, f, first.length, n);
					first = f;
				}
				to.getOutputStream().write(b, 0, n);
			}
			// Half-closes, so the peer sees end of stream while the other direction keeps running.
			to.shutdownOutput();
		} catch (IOException e) {
		}
	}
}
