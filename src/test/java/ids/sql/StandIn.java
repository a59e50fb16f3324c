package ids.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import standin.StandInServer;

/** Starts the stand-in server once, in-process on a free loopback port. */
class StandIn {
	static final StandInServer server;
	static int dbs;

	static {
		try {
			Class.forName("ids.sql.IDSDriver");
			Properties p = new Properties();
			p.setProperty("port", "0");
			p.setProperty("charset", "UTF-8");
			p.setProperty("keystore", "stubs/standin.p12");
			p.setProperty("storepass", "standin");
			server = new StandInServer(p);
			Thread t = new Thread(server);
			t.setDaemon(true);
			t.start();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** A URL of a new database, with the given options after its dsn. */
	static synchronized String url(String options) {
		return "jdbc:ids://localhost:" + server.getPort() + "/conn?dsn=db" + (++dbs) + options;
	}

	static Connection connect(String url) throws Exception {
		return DriverManager.getConnection(url, "sa", "pw");
	}
}
