/*
 * Connects to a database over JDBC using a driver class, URL, user, password and query taken from
 * request parameters, with built-in defaults for any that are missing or empty, and writes the
 * progress and each result row into an HTML page as well as to standard output. doGet and doPost
 * both hand off to processRequest, which runs the steps in order: load the driver, connect, run
 * the query, print rows, close. Any exception in those steps is caught and its message shown in a
 * pre block, and the page is finished either way. Request-derived text passes through escapeHtml
 * before it reaches the page.
 */
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
    <p>The servlet pulls values from the request parameters and uses them,
	falling back to default values for any that are missing or empty.
*/

public class DBValidateServlet extends HttpServlet {

		public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
		{
          processRequest(request, response);
        }

    	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    	{
          processRequest(request, response);
        }

		public void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
		{
				response.setContentType("text/html");
				PrintWriter out = response.getWriter();

				String DFLT_USER       = "root";
				String DFLT_PASSWORD   = "";
				String DFLT_DRIVERNAME = "org.gjt.mm.mysql.Driver";
				String DFLT_CONNECTION = "jdbc:mysql://127.0.0.1/";
				String DFLT_SQL        = "SELECT now();";

				String sqlQuery  = "";


				out.println("<html><head><title>Validation Results</title>");
				out.println("<style type=\"text/css\"><!--");
				out.println(".MainTitle {  font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 14px; font-weight: bold; color: #0033CC}");
				out.println(".RegularText {  font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 10px}");
				out.println(".MiniText {  font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 9px}");
				out.println(".Result {  font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 14px; color: #009900; font-weight: bold}-->");
				// The page title depends only on the port the request arrived on: 8080 gives the
				// standalone heading, and any other port gives the Apache heading.
				if(request.getServerPort() == 8080)
					out.println("</style></head><body bgcolor=\"#FFFFFF\"><span class=\"MainTitle\">Tomcat Standalone/JDBC Test</span><br><hr>");
				else
					out.println("</style></head><body bgcolor=\"#FFFFFF\"><span class=\"MainTitle\">Apache/Tomcat/JDBC Test</span><br><hr>");
				out.println("<br><center>");

		String driverName = null;
      	Connection conn = null;
		try
		{
				// Load the driver
				driverName = request.getParameter("driverName");
				// A parameter that is absent (null) and one sent empty are treated alike, so the
				// default is used in both cases.
				if (driverName == null || driverName.length() == 0)
						driverName = DFLT_DRIVERNAME;

      	System.out.println("Loading driver: " + driverName);
      	out.println("<span class=\"RegularText\">Loading driver: <b>"+escapeHtml(driverName)+"</b></span><br>");
      	// If the class cannot be found, the exception jumps to the catch block before any
      	// connection is attempted.
      	Class.forName(driverName);

      	// Pull values from the request variables
      	String dbUser     = request.getParameter("dbUser");
      	if (dbUser == null || dbUser.length() == 0)
					dbUser = DFLT_USER;

      	String dbUserPass = request.getParameter("dbUserPass");
				if (dbUserPass == null || dbUserPass.length() == 0)
						dbUserPass = DFLT_PASSWORD;

				String connectionString = request.getParameter("connectionString");
				if (connectionString == null || connectionString.length() == 0)
						connectionString = DFLT_CONNECTION;

				sqlQuery = request.getParameter("sqlQuery");
				// The default query returns a single row holding the current date and time, which
				// is the success sign the page text describes.
				if (sqlQuery == null || sqlQuery.length() == 0)
						sqlQuery = DFLT_SQL;

      	System.out.println("Connecting to db via" + connectionString + " as user "+dbUser+" with password "+(dbUserPass.equals("")?"<EMPTY>":"********"));
      	out.println("<span class=\"RegularText\">Connecting to db via <b>"+escapeHtml(connectionString)+"</b> as user <b>"+escapeHtml(dbUser)+"</b> with password <b>"+(dbUserPass.equals("")?"&lt;EMPTY&gt;":escapeHtml(dbUserPass))+"</b>.</span><br>");
		conn = DriverManager.getConnection(connectionString, dbUser, dbUserPass);
      	System.out.println("Running: "+sqlQuery);
      	out.println("<span class=\"RegularText\">Running <b>"+escapeHtml(sqlQuery)+"</b></span><br>");
      	Statement stmt = conn.createStatement();
      	// executeQuery needs a statement that produces a result set; any other statement throws
      	// here and is reported by the catch block.
      	ResultSet rs = stmt.executeQuery(sqlQuery);
      	System.out.println("Writing results (if you see a date & time below, the test was a success):");
      	out.println("<span class=\"RegularText\">Writing results (if you see a date & time below in green, the test was a success):</span><br>");

      	// Only the first column of each row is printed, so "SELECT a, b FROM t" shows just the
      	// values of a.
      	while (rs.next())
      	{
        	System.out.println(rs.getString(1));
        	out.println("<span class=\"Result\">");
        	out.println(escapeHtml(rs.getString(1)));
        	out.println("</span><br>");
      	}

      	System.out.println("Closing connection, etc.");
      	out.println("<span class=\"RegularText\">Closing connection, etc.</span>");
      	rs.close();
      	stmt.close();
      	conn.close();
		}
		catch (Exception e)
		{
      		System.out.println("Caught exception : "+e.getMessage());
      		// If the exception has no message, escapeHtml returns null and the concatenation
      		// prints the text "null".
      		out.println("<span class=\"RegularText\">Caught exception : </span><br><pre>"+escapeHtml(e.getMessage()));
      		e.printStackTrace();
      		out.println("</pre>");
		}
		finally
		{
				// Closing the connection closes its statement and result set too.
				try { if (conn != null) conn.close(); } catch (Exception e) {}
		}
		// Runs after both the success path and a caught exception, so the page is always closed.
		out.println("</center></body></html>");
		}

		// Escapes text for safe output inside the HTML page
		private static String escapeHtml(String text)
		{
				// A null input gives null rather than an empty string, so callers that concatenate
				// it see "null".
				if (text == null)
						return null;
				// The input length is only a starting capacity; each replaced character grows the
				// buffer.
				StringBuffer buf = new StringBuffer(text.length());
				for (int ix = 0; ix < text.length(); ix++)
				{
						char c = text.charAt(ix);
						switch (c)
						{
						case '<':
								buf.append("&lt;");
								break;
						case '>':
								buf.append("&gt;");
								break;
						// Each input character is examined once, so an existing entity is escaped
						// again: "a<b &amp;" becomes "a&lt;b &amp;amp;".
						case '&':
								buf.append("&amp;");
								break;
						case '"':
								buf.append("&quot;");
								break;
						case '\'':
								buf.append("&#39;");
								break;
						default:
								buf.append(c);
								break;
						}
				}
				return buf.toString();
		}
}
