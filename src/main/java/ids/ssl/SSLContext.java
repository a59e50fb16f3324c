/*
 * Supplies SSL contexts that hold no state: clone and both static accessors each return a new
 * instance.
 */
package ids.ssl;

import java.io.IOException;

public class SSLContext implements Cloneable {

  @Override
  public Object clone() throws CloneNotSupportedException {
    return new SSLContext();
  }

  public static SSLContext getStaticContext() throws IOException {
    return new SSLContext();
  }

  public static SSLContext getDefaultContext() throws IOException {
    return new SSLContext();
  }

  /**
   * Both overloads accept any name or id and change nothing.
   */
  public void addCipherSuite(String name) throws IOException { }
  public void addCipherSuite(short id) throws IOException { }
}
