/*
 * Stand-in of the host web platform's per-session interface object (the platform itself is not
 * rebuilt): a logged-in user of a system, kept by the host in the HTTP session under "WFR" + system
 * code, with only the members the cusuario part calls.
 */
package wfr.sys.HTMLInterface;

import wfr.com.WFRAccessUser;
import wfr.sys.WFRSystem;

public class HTMLInterface {

	public static class Data {
		private WFRAccessUser user;

		public WFRAccessUser getUser() {
			return user;
		}

		public void setUser(WFRAccessUser user) {
			this.user = user;
		}
	}

	private final Data data = new Data();
	private final WFRSystem system;
	private final String remoteAddress;
	private boolean connected = true;

	/** The host logs a user in to a system from a request's address. */
	public HTMLInterface(WFRSystem system, String login, String remoteAddress) {
		this.system = system;
		this.remoteAddress = remoteAddress;
		data.setUser(new WFRAccessUser(login));
	}

	/** The interface the host keeps in the request's session for its "sys" parameter. */
	public static HTMLInterface getInstance(javax.servlet.http.HttpServletRequest request) {
		javax.servlet.http.HttpSession session = request.getSession(false);
		return session == null ? null : (HTMLInterface) session.getAttribute("WFR" + request.getParameter("sys"));
	}

	public static HTMLInterface getInstance(jakarta.servlet.http.HttpServletRequest request) {
		jakarta.servlet.http.HttpSession session = request.getSession(false);
		return session == null ? null : (HTMLInterface) session.getAttribute("WFR" + request.getParameter("sys"));
	}

	public Data getData() {
		return data;
	}

	public boolean isAuthenticated() {
		return connected && getUser() != null;
	}

	public String getUser() {
		return data.getUser() == null ? null : data.getUser().getLogin();
	}

	public WFRSystem getSystem() {
		return system;
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isInternal() {
		return false;
	}

	public boolean isManager() {
		return false;
	}

	public boolean isRootManager() {
		return false;
	}

	public boolean isDevelopmentMode() {
		return false;
	}

	public String getRemoteHost() {
		return remoteAddress;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public Object getAccess() {
		return null;
	}
}
