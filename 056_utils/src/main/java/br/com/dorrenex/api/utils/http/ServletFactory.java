package br.com.dorrenex.api.utils.http;

/**
 * Envolve uma requisição javax.servlet ou jakarta.servlet; a API ausente no contêiner é ignorada.
 */
public class ServletFactory {

	public static boolean isCompatible(Object req) {
		return isJavax(req) || isJakarta(req);
	}

	/** A requisição envolvida, ou null se req não for um HttpServletRequest. */
	public static ServletIntf get(Object req) {
		if (req instanceof ServletIntf) {
			return (ServletIntf) req;
		}
		if (isJavax(req)) {
			return new ServletJavax(req);
		}
		if (isJakarta(req)) {
			return new ServletJakarta(req);
		}
		return null;
	}

	private static boolean isJavax(Object req) {
		try {
			return ServletJavax.accepts(req);
		} catch (LinkageError e) {
			return false;
		}
	}

	private static boolean isJakarta(Object req) {
		try {
			return ServletJakarta.accepts(req);
		} catch (LinkageError e) {
			return false;
		}
	}

}
