/*
 * Routes GNRE HTTP resource paths to the GNRE MakerProxy operations by path suffix. It reads the
 * connector from parameter "conO" and the XML from a per-operation parameter, then serializes each
 * result with toJson.
 */
package br.com.dorrenex.api.sefaz.gnre;

import br.com.dorrenex.api.httpcmd.BaseHttpHandler;

import java.util.Map;

public abstract class HttpHandlerGNRe extends BaseHttpHandler {
	public static String callHandlerGNRE(String resourcePath,Map<String,String> params) throws Exception{
		if(resourcePath.endsWith("l2sSEFAZGnreLoteRecepcao")) return toJson( MakerProxy.l2sSEFAZGnreLoteRecepcao(getConn(params, "conO"), getString(params,"xmlLote")));
		else if(resourcePath.endsWith("l2sSEFAZGnreResultadoLote")) return toJson( MakerProxy.l2sSEFAZGnreResultadoLote(getConn(params, "conO"),getString(params,"xmlConsultaLote")));
		else if(resourcePath.endsWith("l2sSEFAZGnreConfigUF")) return toJson( MakerProxy.l2sSEFAZGnreConfigUF(getConn(params, "conO"), getString(params,"xmlO")));
		// A path matching none of the three suffixes yields null rather than an error.
		return null;
	}

	/** The connector as 045 HttpHandler.getConn reads it: a SEFAZConector is no RecoverableObject, so its JSON/UID text. */
	private static Object getConn(Map<String, String> param, String key) {
		Object obj = getObject(param, key);
		// Falls back to the raw string when no object is stored under the key.
		if (obj == null) obj = getString(param, key);
		return obj;
	}
}
