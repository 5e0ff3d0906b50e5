/*
 * Builds the municipality object for this standard: get reads the production web-service address
 * for an IBGE code through the inherited getParamValue under the path "webservices/producao", then
 * wraps that address and the code in a MunicipioEL.
 */
package br.com.dorrenex.api.nfse.padrao.el;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

/**
 * Fabrica de Municipios.
 * 
 */
public class ELFactory extends PadraoFactory {
	public static Municipio get(int codIBGE) throws Exception {
		String wsURL = getWebServiceConfig(codIBGE, "producao");
		return new MunicipioEL(codIBGE, wsURL);
	}

	private static String getWebServiceConfig(int codIBGE, String ambiente) throws XPathExpressionException, IOException,
			L2Exception {
		return getParamValue(codIBGE, "webservices/" + ambiente, null);
	}
}
