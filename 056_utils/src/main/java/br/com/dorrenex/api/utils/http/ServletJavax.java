/*
 * Adapts a javax.servlet HttpServletRequest to ServletIntf, passing each call straight to the
 * wrapped request and wrapping sessions in HttpSessionJavax.
 */
package br.com.dorrenex.api.utils.http;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ServletJavax implements ServletIntf {

	private final HttpServletRequest request;

	public ServletJavax(Object request) {
		// The cast throws ClassCastException for anything but a javax HttpServletRequest; accepts
		// checks that first.
		this.request = (HttpServletRequest) request;
	}

	static boolean accepts(Object request) {
		// Touching the javax type raises a LinkageError when that API is absent, which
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
		return session == null ? null : new HttpSessionJavax(session);
	}

	@Override
	public boolean isJakarta() {
		return false;
	}

	@Override
	public Object getObject() {
		return request;
	}

}
