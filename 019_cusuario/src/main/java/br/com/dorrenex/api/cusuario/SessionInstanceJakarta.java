/*
 * Jakarta variant of SessionInstance. It gets the request's interface object by calling the static
 * HTMLInterface.getInstance(jakarta HttpServletRequest) through reflection, and caches the Method
 * per instance.
 */
package br.com.dorrenex.api.cusuario;

import br.com.dorrenex.api.utils.http.HttpSessionIntf;
import br.com.dorrenex.api.utils.http.ServletIntf;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Method;

import wfr.sys.HTMLInterface.HTMLInterface;

public class SessionInstanceJakarta extends SessionInstance {
	private Method method;

	/**
	 * Resolves the method eagerly. A lookup failure is only printed, and the given interface is
	 * still stored.
	 */
	protected SessionInstanceJakarta(HTMLInterface htmlInterface, HttpSessionIntf session, String attName) {
		super(htmlInterface, session, attName);
		try {
			method = Class.forName("wfr.sys.HTMLInterface.HTMLInterface").getDeclaredMethod("getInstance", HttpServletRequest.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public SessionInstanceJakarta(ServletIntf request) {
		super(request);
	}

	@Override
	protected HTMLInterface getHTMLInterfaceInstance(ServletIntf request) {
		// Called from the superclass constructor, before any subclass constructor has run
		if (method == null) {
			try {
				method = Class.forName("wfr.sys.HTMLInterface.HTMLInterface").getDeclaredMethod("getInstance", HttpServletRequest.class);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		try {
			// The raw request is cast to the Jakarta type. Any invocation failure is printed and
			// yields null, which the superclass stores as an empty reference.
			return (HTMLInterface) method.invoke(null, (HttpServletRequest) request.getObject());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
