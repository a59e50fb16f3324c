/*
 * Starts a StandInServer and a Jetty server with the webapp in src/main/webapp, then fetches
 * DBValidateServlet with form parameters, first by GET and then by POST. It checks that the
 * query's rows appear HTML-escaped and that the connection is closed. It also checks the error
 * pages for an unknown driver class, a wrong password and bad SQL. Both servers are stopped in
 * finally.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** The test page in Jetty, through the IDS driver and the stand-in server. */
class ServletTest {

	static String page(int port, String query, boolean post) throws Exception {
		// In a GET request the parameters go in the URL; in a POST request they go in the body as
		// a form.
		URL url = new URL("http://localhost:" + port + "/DBValidateServlet" + (post ? "" : "?" + query));
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		if (post) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(query.getBytes("UTF-8"));
			}
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	static String q(String... kv) throws Exception {
		StringBuilder b = new StringBuilder();
		// The arguments alternate names and values, and only values are URL-encoded; q("a", "x y")
		// gives "a=x+y".
		for (int i = 0; i < kv.length; i += 2)
			b.append(i > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		return b.toString();
	}

	@Test
	void pageThroughTheIdsDriver() throws Exception {
		Properties p = new Properties();
		p.setProperty("port", "0");
		StandInServer ids = new StandInServer(p);
		new Thread(ids).start();
		Server jetty = new Server(0);
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		// Parent-first loading lets the webapp use the driver classes on the test classpath.
		app.setParentLoaderPriority(true);
		jetty.setHandler(app);
		jetty.start();
		try {
			// Server(0) binds a free port, so the real port is read back from the connector.
			int port = ((org.eclipse.jetty.server.ServerConnector) jetty.getConnectors()[0]).getLocalPort();
			String conn = "jdbc:ids://localhost:" + ids.getPort() + "/conn?dsn=page";
			String sql = "SELECT X FROM (VALUES ('a<b'), ('c')) T(X) ORDER BY X";
			for (boolean post : new boolean[] {false, true}) {
				String html = page(port, q("driverName", "ids.sql.IDSDriver", "connectionString", conn,
						"dbUser", "sa", "dbUserPass", "pw", "sqlQuery", sql), post);
				// The row 'a<b' must arrive escaped, and the ORDER BY puts it before 'c'.
				assertTrue(html.contains("<span class=\"Result\">\na&lt;b\n</span>"), html);
				assertTrue(html.contains("<span class=\"Result\">\nc\n</span>"), html);
				assertTrue(html.contains("Closing connection"), html);
			}
			String html = page(port, q("driverName", "no.such.Driver"), false);
			assertTrue(html.contains("Caught exception") && html.contains("no.such.Driver"), html);
			html = page(port, q("driverName", "ids.sql.IDSDriver", "connectionString", conn,
					"dbUser", "sa", "dbUserPass", "wrong"), false);
			assertTrue(html.contains("Caught exception") && html.contains("Wrong user name or password"), html);
			html = page(port, q("driverName", "ids.sql.IDSDriver", "connectionString", conn,
					"dbUser", "sa", "dbUserPass", "pw", "sqlQuery", "SELEC <x>"), false);
			// The bad SQL is echoed escaped, and the page must still end with its closing tags.
			assertTrue(html.contains("Caught exception") && html.contains("SELEC &lt;x&gt;") && html.endsWith("</center></body></html>\n"), html);
		} finally {
			jetty.stop();
			ids.close();
		}
	}
}
