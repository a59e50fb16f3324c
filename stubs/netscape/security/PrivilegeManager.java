/*
 * Stand-in for a web browser's privilege manager. Outside a browser there is no privilege to ask
 * for, so the request is granted by doing nothing.
 */
package netscape.security;

public class PrivilegeManager {
	public static void enablePrivilege(String target) {
	}
}
