/*
 * Stand-in of the host web platform's access user (the platform itself is not rebuilt): only what
 * the cusuario part calls. A user is a login; ANONYMOUS_USER is the user of a logged-out session.
 */
package wfr.com;

public class WFRAccessUser {

	public static final WFRAccessUser ANONYMOUS_USER = new WFRAccessUser(null);

	private final String login;

	public WFRAccessUser(String login) {
		this.login = login;
	}

	public String getLogin() {
		return login;
	}
}
