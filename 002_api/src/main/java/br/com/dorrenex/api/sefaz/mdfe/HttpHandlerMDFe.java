/*
 * Routes a request path to one of six MDFe operations on MakerProxy by matching the path's ending,
 * passes the map's "connector" object and "xml" string, and returns the proxy result converted by
 * toJson; a path matching no ending returns null.
 */
package br.com.dorrenex.api.sefaz.mdfe;

import br.com.dorrenex.api.httpcmd.BaseHttpHandler;
import br.com.dorrenex.api.sefaz.MakerProxy;

import java.util.Map;

public abstract class HttpHandlerMDFe extends BaseHttpHandler {
	
	public static String callHandlerMDFe(final String resourcePath, final Map<String, String> params ) throws Exception
	{
		String reqUrl = resourcePath;
		if (reqUrl.endsWith("l2sSEFAZMDFeStatusServico"))
			return toJson( MakerProxy.l2sSEFAZMDFeStatusServico( getObject(params,"connector"),getString(params,"xml")) );

		// Each ending is a whole distinct name, so a path ending in l2sSEFAZMDFeRecepcaoEvento or
		// l2sSEFAZMDFeRetRecepcao fails this check, and reordering the checks does not change
		// which branch runs.
		if (reqUrl.endsWith("l2sSEFAZMDFeRecepcao"))
			return toJson( MakerProxy.l2sSEFAZMDFeRecepcao( getObject(params,"connector"),getString(params,"xml")) );

		if (reqUrl.endsWith("l2sSEFAZMDFeRetRecepcao"))
			return toJson( MakerProxy.l2sSEFAZMDFeRetRecepcao( getObject(params,"connector"),getString(params,"xml")) );

		if (reqUrl.endsWith("l2sSEFAZMDFeRecepcaoEvento"))
			return toJson( MakerProxy.l2sSEFAZMDFeRecepcaoEvento( getObject(params,"connector"),getString(params,"xml")) );

		if (reqUrl.endsWith("l2sSEFAZMDFeConsulta"))
			return toJson( MakerProxy.l2sSEFAZMDFeConsulta( getObject(params,"connector"),getString(params,"xml")) );

		if (reqUrl.endsWith("l2sSEFAZMDFeConsNaoEnc"))
			return toJson( MakerProxy.l2sSEFAZMDFeConsNaoEnc( getObject(params,"connector"),getString(params,"xml")) );

		return null;
	}

}
