/*
 * Builds the Tinus municipality object for a municipality code, with its production and
 * homologation web service URLs read from that municipality's parameters.
 */
package br.com.dorrenex.api.nfse.padrao.tinus;

import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class TinusFactory extends PadraoFactory {

	public static MunicipioTinus get(int codigoMunicipio) throws XPathExpressionException, IOException, L2Exception {
		
		return new MunicipioTinus(codigoMunicipio, getWebServiceURL(codigoMunicipio, "producao"), getWebServiceURL(codigoMunicipio, "homologacao"));
	}
	
	/**
	 * Reads the parameter "webservices/" plus the environment, e.g. "webservices/producao", with
	 * null as the third argument.
	 */
	private static String getWebServiceURL(int codigoMunicipio, String ambiente) throws XPathExpressionException, IOException, L2Exception {
		
		return getParamValue(codigoMunicipio, "webservices/" + ambiente, null);
	}
}
