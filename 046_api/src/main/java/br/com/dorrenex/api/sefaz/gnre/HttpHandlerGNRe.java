package br.com.dorrenex.api.sefaz.gnre;

import br.com.dorrenex.api.httpcmd.BaseHttpHandler;

import java.util.Map;

public abstract class HttpHandlerGNRe extends BaseHttpHandler {
	/**
	 * Dispatches on the path suffix and serializes the result with toJson. Returns null when no
	 * suffix matches. A null resourcePath throws NullPointerException. Every route reads the
	 * connector from "conO".
	 */
	public static String callHandlerGNRE(String resourcePath,Map<String,String> params) throws Exception{
		if(resourcePath.endsWith("l2sSEFAZGnreLoteRecepcao")) return toJson( MakerProxy.l2sSEFAZGnreLoteRecepcao(getObject(params,"conO"), getString(params,"xmlLote")));
		else if(resourcePath.endsWith("l2sSEFAZGnreResultadoLote")) return toJson( MakerProxy.l2sSEFAZGnreResultadoLote(getObject(params,"conO"),getString(params,"xmlConsultaLote")));
		else if(resourcePath.endsWith("l2sSEFAZGnreConfigUF")) return toJson( MakerProxy.l2sSEFAZGnreConfigUF(getObject(params,"conO"), getString(params,"xmlO")));
		return null;
	}
}
