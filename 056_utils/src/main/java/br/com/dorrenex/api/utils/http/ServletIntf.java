package br.com.dorrenex.api.utils.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Requisição HTTP de servlet, seja javax.servlet ou jakarta.servlet (ver ServletFactory).
 */
public interface ServletIntf {

	String getParameter(String name);

	String getHeader(String name);

	String getRemoteAddr();

	String getCharacterEncoding();

	InputStream getInputStream() throws IOException;

	HttpSessionIntf getSession();

	boolean isJakarta();

	/** A requisição original (javax ou jakarta HttpServletRequest). */
	Object getObject();

}
