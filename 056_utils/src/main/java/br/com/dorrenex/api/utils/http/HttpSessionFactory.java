package br.com.dorrenex.api.utils.http;

/**
 * Envolve uma sessão javax.servlet ou jakarta.servlet.
 */
public class HttpSessionFactory {

	/** A sessão envolvida, ou null se session não for uma HttpSession. */
	public static HttpSessionIntf get(Object session) {
		if (session instanceof HttpSessionIntf) {
			return (HttpSessionIntf) session;
		}
		try {
			if (session instanceof javax.servlet.http.HttpSession) {
				return new HttpSessionJavax(session);
			}
		} catch (LinkageError e) {
			// javax.servlet ausente no contêiner
		}
		try {
			if (session instanceof jakarta.servlet.http.HttpSession) {
				return new HttpSessionJakarta(session);
			}
		} catch (LinkageError e) {
			// jakarta.servlet ausente no contêiner
		}
		return null;
	}

}
