package ids.sql;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;

/** JDBC driver for jdbc:ids:// URLs.
  */

public class IDSDriver implements Driver {
	/**
	 * This field must come before the static block, because getVersion there calls self.
	 */
	protected static IDSDriver self = new IDSDriver();
	protected static String version;
	protected static String encoder;
	protected static int jdk;
	protected static String rev;

	// Detect the Java version and set the revision suffix used in the version string.
	static {
		String ver = System.getProperty("java.version");

		// "1.0" maps to 0, "1.1" to 1, and any other version string to 2.
		jdk = ver.startsWith("1.0") ? 0 : ver.startsWith("1.1") ? 1 : 2;
		rev = ".2";
		// rev must be set before this call. With major 3 and minor 2 the string is "3.2.2".
		version = getVersion();
	}

	/**
	 * Registers this instance only when DriverManager knows no driver for the prefix. getDriver
	 * throws in that case, leaving driver null.
	 */
	public IDSDriver() {
		Driver driver = null;
		try {
			driver = DriverManager.getDriver("jdbc:ids://");
		} catch (SQLException e) {}

		// Register only if no driver for the prefix is known yet.
		if (driver == null) {
			try {
				DriverManager.registerDriver(this);
			} catch (SQLException e) {}
		}
	}

	/** Check whether the url uses the jdbc:ids:// prefix.
	  * @param url The url to examine.
	  */
	public boolean acceptsURL(String url) throws SQLException {
		return url.startsWith("jdbc:ids://");
	}

	/** Get a connection to the database.
	  * @param url The connection is obtained by examining the url.
	  * @param info Properties to use when connecting.
	  * @return The connection, or null if the driver does not understand the url.
	  */
	public Connection connect(String url, java.util.Properties info) throws SQLException {
		// Per the Driver contract, other URLs get null so DriverManager can try other drivers.
		if (!url.startsWith("jdbc:ids://"))
			return null;

		return new IDSConnection(url, info);
	}

	/** Get the current character encoder name.
	  */
	public static String getCharacterEncoder() {
		return encoder;
	}

	/** Driver version functions.
	  */
	public int getMajorVersion() {
		return 3;
	}

	/** Driver version functions.
	  */
	public int getMinorVersion() {
		return 2;
	}

	/** Get properties available for use with a particular url.
	  */
	public DriverPropertyInfo[] getPropertyInfo(String url, java.util.Properties info) throws SQLException {
		// The low byte counts the missing properties, the higher bits flag which ones.
		int n = 0;

		// Determine if the data source is specified in the url or the properties.
		if (url.indexOf("dsn=") == -1 && info.getProperty("dsn") == null)
			n += 0x0101;

		if (url.indexOf("uid=") == -1 && info.getProperty("user" ) == null)
			n += 0x0201;

		if (url.indexOf("pwd=") == -1 && info.getProperty("password" ) == null)
			n += 0x0401;

		// The array is sized by the low byte. Missing dsn and password give 0x0101 + 0x0401 =
		// 0x0502, so the length is 2. The count is at most 3, so it never carries into the flag
		// bits.
		DriverPropertyInfo[] res = new DriverPropertyInfo[n & 0xff];
		int i = -1;
		
		// Entries are filled in the order dsn, user, password. Only dsn is marked required.
		if ((n & 0x0100) != 0) {
			res[++i] = new DriverPropertyInfo("dsn", null);
			res[i].description = "Data Source Name or Database Name";
			res[i].required = true;
		}
		
		if ((n & 0x0200) != 0) {
			res[++i] = new DriverPropertyInfo("user", null);
			res[i].description = "User ID";
		}
		
		if ((n & 0x0400) != 0) {
			res[++i] = new DriverPropertyInfo("password", null);
			res[i].description = "Password";
		}
		
		return res;
	}

	/** Gets the driver version number as a String.
	  */
	public static String getVersion() {
		return self.getMajorVersion() + "." + self.getMinorVersion() + rev;
	}

	/** Report whether the driver is a genuine JDBC compliant driver.
	  */
	public boolean jdbcCompliant() {
		return true;
	}

	/** Set a global character encoder name.
	  * Only takes effect on Java 1.1 or later.
	  */
	public static void setCharacterEncoder(String name) {
		// On Java 1.0 (jdk 0) the name is ignored.
		if (jdk > 0)
			encoder = name;
	}

	// JDBC 3 and 4 members, which this driver predates.
	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException { throw IDSSocket.noSupport(0); }
}
