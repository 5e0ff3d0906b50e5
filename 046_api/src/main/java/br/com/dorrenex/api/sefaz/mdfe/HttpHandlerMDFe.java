/*
 * Routes an HTTP request for an MDF-e operation. The ending of the path picks one of six static
 * calls on br.com.dorrenex.api.sefaz.MakerProxy. Each call gets the "connector" object and the
 * "xml" string from the request parameters, and its result is returned as JSON text. A path that
 * ends in none of these names returns null.
 */
package br.com.dorrenex.api.sefaz.mdfe;

import br.com.dorrenex.api.httpcmd.BaseHttpHandler;

import java.util.Map;

public abstract class HttpHandlerMDFe extends BaseHttpHandler {

	public static String callHandlerMDFe(String httpPath, Map<String, String> params) throws Exception {

		// Only the end of the path is matched, so any prefix is accepted; no name here is a suffix
		// of another, so the order of checks does not change which call runs.
		if (httpPath.endsWith("l2sSEFAZMDFeStatusServico")) {
			return toJson(br.com.dorrenex.api.sefaz.MakerProxy.l2sSEFAZMDFeStatusServico(getObject(params, "connector"), getString(params, "xml")));
		}
		if (httpPath.endsWith("l2sSEFAZMDFeRecepcao")) {
			return toJson(br.com.dorrenex.api.sefaz.MakerProxy.l2sSEFAZMDFeRecepcao(getObject(params, "connector"), getString(params, "xml")));
		}
		if (httpPath.endsWith("l2sSEFAZMDFeRetRecepcao")) {
			return toJson(br.com.dorrenex.api.sefaz.MakerProxy.l2sSEFAZMDFeRetRecepcao(getObject(params, "connector"),
					getString(params, "xml")));
		}
		if (httpPath.endsWith("l2sSEFAZMDFeRecepcaoEvento")) {
			return toJson(br.com.dorrenex.api.sefaz.MakerProxy.l2sSEFAZMDFeRecepcaoEvento(getObject(params, "connector"),
					getString(params, "xml")));
		}
		if (httpPath.endsWith("l2sSEFAZMDFeConsulta")) {
			return toJson(br.com.dorrenex.api.sefaz.MakerProxy.l2sSEFAZMDFeConsulta(getObject(params, "connector"), getString(params, "xml")));
		}
		if (httpPath.endsWith("l2sSEFAZMDFeConsNaoEnc")) {
			return toJson(
					br.com.dorrenex.api.sefaz.MakerProxy.l2sSEFAZMDFeConsNaoEnc(getObject(params, "connector"), getString(params, "xml")));
		}
		return null;
	}
}
