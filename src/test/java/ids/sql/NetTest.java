/*
 * Connects through the IDS driver over TLS, through proxies of types 1, 2 and 4, through HTTP
 * tunnelling and through gateway paths, and relays bytes between two ids.net.Socket objects. Each
 * connection check goes through works, which runs SELECT 6 * 7 and expects 42. Server URLs and the
 * shared server come from StandIn.
 */
package ids.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** TLS, proxies, HTTP tunnelling and the gateway, the socket relay. */
class NetTest {
	static {
		// These properties must be set before the default SSLContext is first built, which is why
		// they sit in the static initializer, where they make the JVM trust the test server's
		// certificate.
		System.setProperty("javax.net.ssl.trustStore", "stubs/standin.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "standin");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	static void works(String url, Properties p) throws Exception {
		try (Connection c = DriverManager.getConnection(url, p)) {
			ResultSet rs = c.createStatement().executeQuery("SELECT 6 * 7");
			assertTrue(rs.next());
			assertEquals(42, rs.getInt(1));
			// The cast shows that the connection is an ids.net.Socket, and with ssl=0 it has no
			// TLS context.
			if (url.contains("ssl=0")) assertNull(((ids.net.Socket) c).getContext());
		}
	}

	static Properties login() {
		Properties p = new Properties();
		p.setProperty("user", "sa");
		p.setProperty("password", "pw");
		return p;
	}

	@Test
	void tls() throws Exception {
		// The ssl values 1, k and 0 must each give a working connection.
		for (String ssl : new String[] {"1", "k", "0"}) works(StandIn.url("&ssl=" + ssl), login());
		Properties p = login();
		p.setProperty("CipherSuite_1", "TLS_AES_128_GCM_SHA256");
		works(StandIn.url("&ssl=1"), p);

		Proxy spy = new Proxy(null, null);
		works(StandIn.url("&ssl=1&proxy_type=4&proxy_host=localhost:" + spy.port()), login());
		String sent = new String(spy.first, StandardCharsets.ISO_8859_1);
		// end is the index of the first byte after the blank line that ends the proxy request
		// header.
		int end = sent.indexOf("\r\n\r\n") + 4;
		// The request line carries only the ssl switch; the bytes after the header are checked
		// against fixed values and must not contain dsn=.
		assertTrue(sent.startsWith("GET /conn?ssl=1 HTTP/1.0\r\n"), sent);
		assertEquals(0x16, spy.first[end]);
		assertEquals(0x03, spy.first[end + 1]);
		assertFalse(sent.substring(end).contains("dsn="));

		Properties plain = new Properties();
		plain.setProperty("port", "0");
		// This server has no TLS, so asking it for ssl=1 must fail with the driver's message.
		StandInServer noTls = new StandInServer(plain);
		new Thread(noTls).start();
		SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(
				"jdbc:ids://localhost:" + noTls.getPort() + "/conn?dsn=x&ssl=1", login()));
		assertTrue(e.getMessage().contains("Not a SSL enabled"), e.getMessage());
		noTls.close();
		e = assertThrows(SQLException.class, () -> DriverManager.getConnection(StandIn.url("&ssl=x"), login()));
		// An unknown ssl value is rejected with this exact message.
		assertEquals("Unknown switch ssl=x", e.getMessage());
	}

	@Test
	void proxies() throws Exception {
		Proxy open = new Proxy(null, null), locked = new Proxy("joe", "secret");
		works(StandIn.url("&proxy_type=2&proxy_host=localhost:" + open.port()), login());
		works(StandIn.url("&proxy_type=2&proxy_uid=joe&proxy_pwd=secret&proxy_host=localhost:" + locked.port()), login());
		// The proxy address can also be given as a host plus a separate proxy_port.
		works(StandIn.url("&proxy_type=1&proxy_host=localhost&proxy_port=" + open.port()), login());
		works(StandIn.url("&proxy_type=1&proxy_uid=joe&proxy_host=localhost:" + locked.port()), login());
		works(StandIn.url("&proxy_type=4&proxy_uid=joe&proxy_pwd=secret&proxy_host=localhost:" + locked.port()), login());
		// Without proxy_type, proxy_host alone is enough.
		works(StandIn.url("&proxy_host=localhost:" + open.port()), login());
		// Wrong credentials must fail for all three proxy types.
		for (String type : new String[] {"1", "2", "4"})
			assertThrows(SQLException.class, () -> DriverManager.getConnection(StandIn.url("&proxy_type=" + type
					+ "&proxy_uid=bob&proxy_pwd=wrong&proxy_host=localhost:" + locked.port()), login()));
	}

	@Test
	void httpTunnelAndGateway() throws Exception {
		String url = StandIn.url("&http=1");
		try (Connection c = DriverManager.getConnection(url, login())) {
			c.createStatement().executeUpdate("CREATE TABLE h (id INT, txt CLOB)");
			PreparedStatement ps = c.prepareStatement("INSERT INTO h VALUES (?, ?)");
			// A 100000-character CLOB crosses the tunnel in both directions.
			String t = PreparedTest.text(100000);
			ps.setInt(1, 1);
			ps.setCharacterStream(2, new java.io.StringReader(t), t.length());
			assertEquals(1, ps.executeUpdate());
			ResultSet rs = c.createStatement().executeQuery("SELECT id, txt FROM h");
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			PreparedTest.same(t, rs.getString(2));
			assertFalse(rs.next());
			c.createStatement().executeUpdate("CREATE ALIAS SLEEP FOR 'java.lang.Thread.sleep'");
			// A call lasting 1500 ms must still complete over the tunnel.
			assertTrue(c.createStatement().execute("CALL SLEEP(1500)"));
		}
		int port = StandIn.server.getPort();
		// Both gateway paths are served on the same port as the shared server.
		works("jdbc:ids://localhost:" + port + "/cgi-bin/idsc/conn?dsn=gw", login());
		works("jdbc:ids://localhost:" + port + "/cgi-bin/idsa.exe/conn?dsn=gw", login());
	}

	@Test
	void relay() throws Exception {
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0);
				java.net.Socket left = new java.net.Socket("localhost", a.getLocalPort());
				java.net.Socket right = new java.net.Socket("localhost", b.getLocalPort())) {
			ids.net.Socket x = new ids.net.Socket(), y = new ids.net.Socket();
			x.init(a.accept());
			x.init(1024);
			y.init(b.accept());
			y.init(1024);
			// Each end relays on its own thread, so bytes written on left come out on right and
			// the reverse.
			x.setRelay(y);
			for (ids.net.Socket s : new ids.net.Socket[] {x, y}) {
				Thread t = new Thread(() -> {
					try {
						s.relay();
					} catch (Exception e) {
					}
				});
				// Daemon threads cannot keep the JVM alive if a relay stays blocked.
				t.setDaemon(true);
				t.start();
			}
			OutputStream lo = left.getOutputStream(), ro = right.getOutputStream();
			InputStream li = left.getInputStream(), ri = right.getInputStream();
			lo.write("ping".getBytes());
			assertEquals("ping", new String(ri.readNBytes(4)));
			ro.write("pong!".getBytes());
			assertEquals("pong!", new String(li.readNBytes(5)));
			// Closing both sockets ends the relays; the threads swallow the resulting exceptions.
			x.closeSocket();
			y.closeSocket();
		}
	}
}
