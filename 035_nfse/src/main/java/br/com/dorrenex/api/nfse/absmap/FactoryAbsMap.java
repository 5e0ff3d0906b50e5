/*
 * Reads a per-municipality web-service setting by prefixing the name with 'webservice/' and
 * passing it, with its default, to the inherited getParamValue.
 */
package br.com.dorrenex.api.nfse.absmap;

import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class FactoryAbsMap extends PadraoFactory {

	protected static String getWebServiceConfig(int codMunicipio, String name, String defaultValue) throws XPathExpressionException, IOException, L2Exception  {
		return getParamValue(codMunicipio, "webservice/"+name, defaultValue);
	}
	
}
