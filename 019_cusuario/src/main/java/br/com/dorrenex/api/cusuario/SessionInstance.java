/*
 * Pairs a web-framework interface object with its HTTP session and the session attribute name
 * ("WFR" plus a system code) under which the interface is stored. Both references are weak, so
 * registries holding these wrappers do not keep ended sessions alive. The factories pick the
 * Jakarta or javax subclass. Equality follows the HTTP session.
 */
package br.com.dorrenex.api.cusuario;

import br.com.dorrenex.api.utils.http.HttpSessionIntf;
import br.com.dorrenex.api.utils.http.ServletIntf;

import java.lang.ref.WeakReference;

import wfr.sys.HTMLInterface.HTMLInterface;

public abstract class SessionInstance {

	public WeakReference<HTMLInterface> htmlInterfaceRef;
	public WeakReference<HttpSessionIntf> sessionRef;
	public String attName;

	protected SessionInstance(HTMLInterface htmlInterface, HttpSessionIntf session, String attName) {
		this.htmlInterfaceRef = new WeakReference<>(htmlInterface);
		this.sessionRef = new WeakReference<>(session);
		this.attName = attName;
	}

	/**
	 * getHTMLInterfaceInstance runs during this constructor, before any field initialization in
	 * the subclass.
	 */
	public SessionInstance(ServletIntf request) {
		String paramSysname = request.getParameter("sys");
		this.htmlInterfaceRef = new WeakReference<>(getHTMLInterfaceInstance(request));
		this.sessionRef = new WeakReference<>(request.getSession());
		// A missing "sys" parameter gives the name "WFRnull".
		this.attName = "WFR" + paramSysname;
	}

	public static SessionInstance get(ServletIntf request){
		return request.isJakarta() ? new SessionInstanceJakarta(request) : new SessionInstanceJavax(request);
	}

	/**
	 * Returns null when the session holds no interface under "WFR" plus sysName.
	 * WebrunHttpSessionListener relies on this to skip those sessions.
	 */
	public static SessionInstance get(HttpSessionIntf session, String sysName) {
		HTMLInterface htmlInterface = (HTMLInterface) session.getAttribute("WFR" + sysName);
		if (htmlInterface == null) {
			return null;
		} else {
			return session.isJakarta() ? new SessionInstanceJakarta(htmlInterface, session, "WFR" + sysName) : new SessionInstanceJavax(htmlInterface, session, "WFR" + sysName);
		}
	}

	protected abstract HTMLInterface getHTMLInterfaceInstance(ServletIntf request);

	/**
	 * Compared with another wrapper, it is equal only when both share the same HTTP session and
	 * neither reference has been cleared. Compared with any other object, it delegates to the
	 * interface's equals.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) { return false; }

		if (obj instanceof SessionInstance) {
			HttpSessionIntf other = ((SessionInstance) obj).sessionRef.get();
			return other != null && other.equals(sessionRef.get());
		}

		HTMLInterface htmlInterface = htmlInterfaceRef.get();
		if (htmlInterface == null) { return false; }

		return htmlInterface.equals(obj);
	}

	/**
	 * Uses the interface's hash, or 0 once that reference has been cleared.
	 */
	@Override
	public int hashCode() {
		HTMLInterface htmlInterface = htmlInterfaceRef.get();
		return htmlInterface != null ? htmlInterface.hashCode() : 0;
	}

}
