/*
 * Servlet-neutral session contract; isJakarta reports whether the javax or Jakarta servlet API
 * backs an implementation.
 */
package br.com.dorrenex.api.utils.http;

public interface HttpSessionIntf {

	void invalidate();

	String getId();

	void removeAttribute(String name);

	long getCreationTime();

	long getLastAccessedTime();

	int getMaxInactiveInterval();

	void setMaxInactiveInterval(int inactiveInterval);

	Object getAttribute(String key);

	boolean isJakarta();

}
