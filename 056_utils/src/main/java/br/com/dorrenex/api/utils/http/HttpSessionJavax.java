/*
 * Adapts a javax.servlet HttpSession to HttpSessionIntf, forwarding each call to the wrapped
 * session and reporting isJakarta as false.
 */
package br.com.dorrenex.api.utils.http;

import javax.servlet.http.HttpSession;

public class HttpSessionJavax implements HttpSessionIntf {

	private HttpSession session;

	/**
	 * Takes Object so callers need no javax type. Any argument that is not an HttpSession fails
	 * here with ClassCastException.
	 */
	public HttpSessionJavax(Object session) {
		this.session = (HttpSession) session;
	}
	
	@Override
	public void invalidate() {
		session.invalidate();
	}
	
	/**
	 * Equal to the raw wrapped session, or to another wrapper around an equal session, so a
	 * wrapper can be compared with the servlet's own session object.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof HttpSession) {
			return session.equals(obj);
		}
		if (obj instanceof HttpSessionJavax) {
			return session.equals(((HttpSessionJavax) obj).session);
		}
		return super.equals(obj);
	}

	/**
	 * Taken from the wrapped session, so two wrappers of one session hash alike, as equals
	 * requires.
	 */
	@Override
	public int hashCode() {
		return session.hashCode();
	}

	@Override
	public String getId() {
		return session.getId();
	}

	@Override
	public void removeAttribute(String name) {
		session.removeAttribute(name);
	}

	@Override
	public long getCreationTime() {
		return session.getCreationTime();
	}

	@Override
	public long getLastAccessedTime() {
		return session.getLastAccessedTime();
	}

	@Override
	public int getMaxInactiveInterval() {
		return session.getMaxInactiveInterval();
	}

	@Override
	public void setMaxInactiveInterval(int inactiveInterval) {
		session.setMaxInactiveInterval(inactiveInterval);
	}

	@Override
	public Object getAttribute(String key) {
		return session.getAttribute(key);
	}

	@Override
	public boolean isJakarta() {
		return false;
	}

}
