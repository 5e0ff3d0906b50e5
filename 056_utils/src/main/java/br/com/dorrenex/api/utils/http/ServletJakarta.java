/*
 * Adapts a jakarta.servlet HttpServletRequest to ServletIntf, passing each call straight to the
 * wrapped request and wrapping sessions in HttpSessionJakarta.
 */
package br.com.dorrenex.api.utils.http;

import java.io.IOException;
import java.io.InputStream;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

public class ServletJakarta implements ServletIntf {

	private final HttpServletRequest request;

	public ServletJakarta(Object request) {
		// The cast throws ClassCastException for anything but a jakarta HttpServletRequest;
		// accepts checks that first.
		this.request = (HttpServletRequest) request;
	}

	static boolean accepts(Object request) {
		// Touching the jakarta type raises a LinkageError when that API is absent, which
		// ServletFactory catches.
		return request instanceof HttpServletRequest;
	}

	@Override
	public String getParameter(String name) {
		return request.getParameter(name);
	}

	@Override
	public String getHeader(String name) {
		return request.getHeader(name);
	}

	@Override
	public String getRemoteAddr() {
		return request.getRemoteAddr();
	}

	@Override
	public String getCharacterEncoding() {
		return request.getCharacterEncoding();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return request.getInputStream();
	}

	@Override
	public HttpSessionIntf getSession() {
		HttpSession session = request.getSession();
		// getSession() creates a session when none exists, per the servlet API.
		return session == null ? null : new HttpSessionJakarta(session);
	}

	@Override
	public boolean isJakarta() {
		return true;
	}

	@Override
	public Object getObject() {
		return request;
	}

}
