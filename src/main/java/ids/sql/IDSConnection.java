package ids.sql;

import ids.net.Socket;
import ids.ssl.SSLContext;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class IDSConnection extends IDSSocket implements java.sql.Connection {
    /**
     * Client-side copies of session settings; the setters below write them only after their
     * request and verify step completes without an IOException.
     */
    protected boolean autoCommit;
    protected boolean readOnly;
    protected int transLevel;
    protected int tid;
    /**
     * Defaults to 0 and is replaced by the integer parsed from the rsc connection option.
     */
    protected int rsc;
    protected String catalog;
    protected String url;
    /**
     * Path between the host and /conn?, e.g. /cgi-bin/idsa; cleared once the connection goes
     * straight to the server after a gateway redirect, or when sid is 0 or HTTP mode is on.
     */
    protected String cgi;
       protected int[] supp;       protected int[] limt;       protected String[] misc;
    /**
     * Sent in place of the normal connect suffix to ask for an SSL switch; the constructor
     * prefixes it with cgi until a gateway redirect clears that path.
     */
    private static String CONN_SSL = "/conn?ssl=1";
    /**
     * Header prefix written on every handshake attempt, immediately followed by IDSDriver.version.
     */
    private static byte usr_agnt[] = { 
        (byte)'U', (byte)'s', (byte)'e', (byte)'r' ,(byte)'-',(byte)'A',(byte)'g' ,(byte)'e' ,
        (byte)'n' ,(byte)'t' ,(byte)':' ,(byte)' ' ,(byte)'I',(byte)'D',(byte)'S' ,(byte)'-' ,
        (byte)'J' ,(byte)'D' ,(byte)'B',(byte)'C',(byte)'-',(byte)'D' ,(byte)'r' ,(byte)'i' ,
        (byte)'v' ,(byte)'e' ,(byte)'r' ,(byte)'/' 
    };
    private static String InvalidURL = "Invalid connection URL";

    protected IDSConnection(String connURL, Properties connProp) throws SQLException {
        String baseURL;
        Properties p;
        String host;
        int port;
        String s;
        String suffix, connsuff;
        int       idx;
        SSLContext ctx = null;
        boolean useSSL = false;

        // The prefix is 11 characters long, so makeURL receives host[:port]/path/conn?options,
        // with Properties-derived options appended.
        if(!connURL.startsWith("jdbc:ids://")) throw new SQLException(InvalidURL);
        url = connURL;
        baseURL = makeURL(connURL.substring(11), connProp);

        // Example: host:8080/cgi-bin/idsa/conn?dsn=x gives host host:8080, cgi /cgi-bin/idsa,
        // connsuff /conn?dsn=x and suffix /cgi-bin/idsa/conn?dsn=x; without a slash or /conn? the
        // URL is rejected.
        idx = baseURL.indexOf('/');
        int idx2 = baseURL.indexOf("/conn?");

        if(idx==-1 || idx2==-1) throw new SQLException(InvalidURL);

        host = baseURL.substring(0, idx);
        connsuff = baseURL.substring(idx2);
        cgi = baseURL.substring(idx, idx2);
        suffix = baseURL.substring(idx);

        // No colon means port 80; a non-numeric port throws NumberFormatException from parseInt.
        idx = host.indexOf(':');
        if(idx== -1) port = 80;
        else {
            port = Integer.parseInt(host.substring(idx + 1));
            host = host.substring(0, idx);
        }
        autoCommit = true;
        readOnly = false;
        rsc = 0;
        transLevel = Connection.TRANSACTION_NONE;

        // Cloned so that options parsed from the URL can be added without altering the caller's
        // Properties.
        p = connProp==null ? new Properties() : (Properties)connProp.clone();
        try {
            // Drops the six characters of /conn? to leave the raw option string.
            String connopt = connsuff.substring(6);
            String key;

            // Splits key=value pairs on &. Example: dsn='a&b'&uid=x yields dsn='a&b' with its
            // quotes kept, then uid=x. A key with an empty value ends parsing, and an unclosed
            // quote makes the rest of the string one value.
            for(;;) {
                idx = connopt.indexOf('=');
                if(idx < 0) break;

                key = connopt.substring(0, idx);
                connopt = connopt.substring(idx + 1);
                if(connopt.length() < 1) break;

                idx = 0;
                char c = connopt.charAt(0);
                if(c=='\'' || c=='\"') {
                    // idx becomes the position of the closing quote in connopt, so the & search
                    // starts after the quoted text.
                    if((idx = connopt.substring(1).indexOf(c)) >= 0) idx++;
                }
                if(idx >= 0) idx = connopt.indexOf('&', idx);

                p.put(key, idx<0 ? connopt : connopt.substring(0, idx));
                if(idx < 0) break;

                connopt = connopt.substring(idx + 1);
            }
            // Only the first character counts; keep and on both request the SSL suffix, but only
            // on builds a context from CipherSuite_n options.
            if((s = getProp(p, "ssl")) != null) {
                switch (s.charAt(0))  {
                case 'k':   //  keep
                    useSSL = true;
                    suffix = cgi + CONN_SSL;
                    break;
                case '1':   //  on
                    useSSL = true;
                    suffix = cgi + CONN_SSL;
                    ctx = makeContext(p);
                    break;
                case '0':   //  off
                    break;
                default:
                    throw new SQLException("Unknown switch ssl=" + s.charAt(0));
                }
            }
            if((s = getProp(p, "rsc")) != null)
                rsc = Integer.parseInt(s);

            // Sets the inherited sid to -1, which keeps cgi from being cleared after the handshake
            // unless HTTP mode is on.
            if((s = getProp(p, "mts")) != null && (s.charAt(0) == '1'))
                sid = -1;

            // HTTP mode skips both the proxy settings and the gateway lookup below.
            if((s = getProp(p, "http")) != null && (s.charAt(0) == '1')) {
                type = HTTP;
            } else {
                setProxy(p);
                // True when idsa or idsc appears after the last slash of cgi. For /cgi-bin/idsa,
                // the slash is at 8 and idsa at 9, so the gateway is asked first.
                idx = cgi.lastIndexOf('/');
                // ask the gateway for the address of the IDS server
                if(idx < cgi.lastIndexOf("idsa") || idx < cgi.lastIndexOf("idsc")) {
                    URL url = new URL("http", host, port, suffix);
                    URLConnection con = url.openConnection();
                    
                    con.setAllowUserInteraction(true);
                    con.connect();
                    // A reply such as srv:5000 redirects the connection to that host and port with
                    // the bare connect suffix. If the header is absent, the original host, port
                    // and path are kept.
                    if((s = con.getHeaderField("idss-server")) != null) {
                        idx = s.indexOf(':');
                        port = Integer.parseInt(s.substring(idx + 1));
                        host = s.substring(0, idx);
                        suffix = useSSL ? CONN_SSL : connsuff;
                        cgi = "";
                    }
                    ((java.net.HttpURLConnection) con).disconnect();
                }
            }
            // At most two attempts. A socket is opened unless SSL is already active, and a request
            // line with the user-agent header goes out. A 202 reply ends the loop. Otherwise, if
            // SSL was requested, SSL is enabled on the same socket and the plain connect suffix is
            // resent over it.
            for(;;) {
                if(onSSL()==false) {
                    newSocket(host, port, cgi, 1024);
                    // In HTTP mode the suffix drops the cgi prefix, because newSocket is handed
                    // cgi separately.
                    if(type == HTTP) 
                        suffix = useSSL ? CONN_SSL : connsuff;
                }
                send("GET "); send(Socket.encode(suffix));
                send(Socket.HTTP_CRLF);
                send(usr_agnt); send(IDSDriver.version);
                send(Socket.TWO_CRLF);
                if(verify(202)) break;
                // A non-202 reply to a plain request means the peer did not answer as an IDS
                // server.
                if(useSSL == false) throw IDSSocket.NotIDSS;
                enableSSL(ctx);
                useSSL = false;
                suffix = connsuff;
            }
            while((s = readLn()).length() != 0);

            // Still set only if the first, SSL-switch request got 202, which means the server
            // answered without switching.
            if(useSSL) throw new IOException("Not a SSL enabled IDS Server.");
            if(sid == 0 || type == HTTP) cgi = "";

            // The handshake body is read in this fixed order: isolation level, catalog, then tid.
            transLevel = readInt();
            catalog = readString();
            tid = readInt();
        }
        catch(IOException e) {
            // Closes the socket before onIOException handles the failure, so a failed handshake
            // leaves no open socket.
            closeSocket();
            onIOException(e);
        }
    }

    public void clearWarnings() throws SQLException {
        // Clears warnings by fetching, then discarding, the pending error from the socket layer.
        getError();
    }

    public void close() throws SQLException  { super.close(); }

    public void commit() throws SQLException {
        try {
            // Locking keeps each request, argument and reply exchange from interleaving with other
            // threads on the same socket.
            synchronized(this) {
                request(179);
                verify(0);
            }
        } catch (IOException e) { onIOException(e); }
    }

    public Statement createStatement() throws SQLException {
        // Zeros stand in for the default result-set type and concurrency, here and in the other
        // factory overloads.
        return new IDSStatement(this, 0, 0);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency)
        throws SQLException {
        return new IDSStatement(this, resultSetType, resultSetConcurrency);
    }

    public boolean getAutoCommit() throws SQLException {
        return autoCommit;
    }

    public String getCatalog() throws SQLException {
        return catalog;
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return new IDSDBMetaData(this);
    }

    /**
     * An empty value is treated as absent, so callers only need to check for null.
     */
    static String getProp(Properties prop, String key) {
        String s = prop.getProperty(key);
        if(s==null || s.length()==0) return null;
        return s;
    }

    public int getTransactionIsolation() throws SQLException  {
        return transLevel;
    }

    public Map getTypeMap() throws SQLException  {
        // A fresh empty map on each call; setTypeMap is not supported.
        return new HashMap();
    }

    public SQLWarning getWarnings() throws SQLException {
        return getError();
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    public boolean isReadOnly() throws SQLException {
        return readOnly;
    }

    /**
     * Reads CipherSuite_1, CipherSuite_2 and so on, stopping at the first missing index. With
     * suites 1 and 3 set, only suite 1 is added. With none, the default context is returned.
     */
    protected SSLContext makeContext(Properties p) throws IOException {
        int i = 1;
        SSLContext ctx = null;

	while(p!=null) {
	    String s;

	    if((s = p.getProperty("CipherSuite_"+(i++))) == null) break;
	    if(ctx==null) ctx = new SSLContext();
	    ctx.addCipherSuite(s);
	}
	return (ctx==null ? SSLContext.getDefaultContext() : ctx);
    }

    /**
     * dsn, user and password values are wrapped in single quotes so the option parser keeps any &
     * inside them. charSet sets the inherited encoder instead of adding to the URL.
     */
    protected String makeURL(String baseURL, Properties prop) {
	String s;

	if(prop != null) {
            if((s = prop.getProperty("dsn")) != null)
                baseURL += "&dsn='" + s + "'" ;
            if((s = prop.getProperty("user")) != null)
                baseURL += "&uid='" + s + "'";
            if((s = prop.getProperty("password")) != null)
                baseURL += "&pwd='" + s + "'";
            if((s = prop.getProperty("dbtype")) != null)
                baseURL += "&dbtype=" + s;
            if((s = prop.getProperty("dbms")) != null)        
                baseURL += "&dbms=" + s;
            if((s = prop.getProperty("share")) != null)                
                baseURL += "&share=" + s;
            if((s = prop.getProperty("charSet")) != null)                
                encoder = s;
	}
	return baseURL;
    }

    /**
     * The server rewrites the SQL. If onIOException returns rather than throws, the caller gets
     * the original text back.
     */
    public String nativeSQL(String sql) throws SQLException {
        try {
            synchronized(this) {
                request(162);
                sendContent(sql);
                verify(200);
                return readString();
            }
        } catch (IOException e) { onIOException(e); }
        return sql;
    }

    public java.sql.CallableStatement prepareCall(String sql) throws SQLException {
        return new IDSCallable(sql, this, 0, 0);
    }
    
    public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
        throws SQLException {
        return new IDSCallable(sql, this, resultSetType, resultSetConcurrency);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException  {
        return new IDSPrepared(sql, this, 0, 0);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
        throws SQLException  {
          return new IDSPrepared(sql, this, resultSetType, resultSetConcurrency);
    }

    public void rollback() throws SQLException {
        try {
            synchronized(this) {
                request(178);
                verify(0);
            }
        } catch (IOException e) { onIOException(e); }
    }

    public void setAutoCommit(boolean b) throws SQLException {
        try {
            synchronized(this) {
                request(177);
                // The flag is sent inverted: true goes as 0 and false as 1. setReadOnly uses the
                // same encoding.
                sendInt(b ? 0 : 1);
                verify(0);
                autoCommit = b;
            }
        } catch (IOException e) { onIOException(e); }
    }

    public void setCatalog(String s) throws SQLException {
        try {
            synchronized(this) {
                request(152);
                sendContent(s);
                verify(0);
                catalog = s;
            }
        } catch (IOException e) { onIOException(e); }
    }

    /**
     * Fills the inherited proxy fields. Example: proxy_host h:3128 sets port 3128. A bare h leaves
     * port -1, and proxy_port is then used if given. Otherwise the port is 80 when the TUNNEL bit
     * of the type is set, or 1080 when only SOCKS is set. Without proxy_type the type is 7.
     */
    protected void setProxy(Properties prop) {
        String s;

        if(prop != null) {
	    if((s = getProp(prop, "proxy_host")) != null) {
		int idx = s.indexOf(':');
		if(idx != -1) {
		    host = s.substring(0, idx);
		    port = Integer.parseInt(s.substring(idx + 1));
		} else {
		    host = s;
		    port = -1;
		}
                uid = getProp(prop, "proxy_uid");
                pwd = getProp(prop, "proxy_pwd");

		if((s = getProp(prop, "proxy_type")) != null) {
		    type = Integer.parseInt(s);
		} else {
		    type = 7;
		}

		// If neither bit is set and no proxy_port is given, port stays -1.
		if(port == -1) {
		    if((s = getProp(prop, "proxy_port")) != null) {
			port = Integer.parseInt(s);
		    } else {
			if((type & TUNNEL)!=0) {
			    port = 80;
			} else if((type & SOCKS)!=0) {
			    port = 1080;
			}
		    }
		}
	    }
        }
    }

    public void setReadOnly(boolean b) throws SQLException {
        try {
            synchronized(this) {
                request(180);
                sendInt(b ? 0 : 1);
                verify(0);
                readOnly = b;
            }
        } catch (IOException e) { onIOException(e); }
    }
    
    public void setTransactionIsolation(int level) throws SQLException {
        try {
            synchronized(this) {
                request(181);
                sendInt(level);
                verify(0);
                // The level is stored as sent and is not checked against the Connection constants.
                transLevel = level;
            }
        } catch (IOException e) { onIOException(e); }
    }

    public void setTypeMap(Map map) throws SQLException {
        throw IDSSocket.noSupport(0);
    }

    // JDBC 3 and 4 members, which this driver predates.
    public <T> T unwrap(Class<T> p1) throws SQLException { throw IDSSocket.noSupport(0); }
    public String getClientInfo(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
    public String getSchema() throws SQLException { throw IDSSocket.noSupport(0); }
    public boolean isValid(int p1) throws SQLException { throw IDSSocket.noSupport(0); }
    public boolean isWrapperFor(Class<?> p1) throws SQLException { throw IDSSocket.noSupport(0); }
    public int getHoldability() throws SQLException { throw IDSSocket.noSupport(0); }
    public int getNetworkTimeout() throws SQLException { throw IDSSocket.noSupport(0); }
    public java.sql.Array createArrayOf(String p1, Object[] p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public java.sql.Blob createBlob() throws SQLException { throw IDSSocket.noSupport(0); }
    public java.sql.CallableStatement prepareCall(String p1, int p2, int p3, int p4) throws SQLException { throw IDSSocket.noSupport(0); }
    public java.sql.Clob createClob() throws SQLException { throw IDSSocket.noSupport(0); }
    public java.sql.NClob createNClob() throws SQLException { throw IDSSocket.noSupport(0); }
    public java.sql.PreparedStatement prepareStatement(String p1, String[] p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public java.sql.PreparedStatement prepareStatement(String p1, int p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public java.sql.PreparedStatement prepareStatement(String p1, int p2, int p3, int p4) throws SQLException { throw IDSSocket.noSupport(0); }
    public java.sql.PreparedStatement prepareStatement(String p1, int[] p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public java.sql.SQLXML createSQLXML() throws SQLException { throw IDSSocket.noSupport(0); }
    public java.sql.Savepoint setSavepoint() throws SQLException { throw IDSSocket.noSupport(0); }
    public java.sql.Savepoint setSavepoint(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
    public java.sql.Statement createStatement(int p1, int p2, int p3) throws SQLException { throw IDSSocket.noSupport(0); }
    public java.sql.Struct createStruct(String p1, Object[] p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public java.util.Properties getClientInfo() throws SQLException { throw IDSSocket.noSupport(0); }
    public void abort(java.util.concurrent.Executor p1) throws SQLException { throw IDSSocket.noSupport(0); }
    public void releaseSavepoint(java.sql.Savepoint p1) throws SQLException { throw IDSSocket.noSupport(0); }
    public void rollback(java.sql.Savepoint p1) throws SQLException { throw IDSSocket.noSupport(0); }
    /**
     * The interface declares only SQLClientInfoException here, so the unsupported-feature message
     * is rewrapped into one.
     */
    public void setClientInfo(String p1, String p2) throws java.sql.SQLClientInfoException { throw new java.sql.SQLClientInfoException(IDSSocket.noSupport(0).getMessage(), null); }
    public void setClientInfo(java.util.Properties p1) throws java.sql.SQLClientInfoException { throw new java.sql.SQLClientInfoException(IDSSocket.noSupport(0).getMessage(), null); }
    public void setHoldability(int p1) throws SQLException { throw IDSSocket.noSupport(0); }
    public void setNetworkTimeout(java.util.concurrent.Executor p1, int p2) throws SQLException { throw IDSSocket.noSupport(0); }
    public void setSchema(String p1) throws SQLException { throw IDSSocket.noSupport(0); }
}
