/*
 * Builds a MunicipioRPS by fetching its production and test URLs through
 * PadraoFactory.getParamValue.
 */
package br.com.dorrenex.api.nfse.padrao.rps;

import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class RPSFactory extends PadraoFactory {
	
	public static MunicipioRPS get(int codIBGE) throws XPathExpressionException, IOException, L2Exception {
		return new MunicipioRPS(codIBGE, getWebServiceURL(codIBGE, "producao"), getWebServiceURL(codIBGE, "homologacao"));
	}
	
	private static String getWebServiceURL(int codIBGE, String Tipo) throws XPathExpressionException, IOException, L2Exception {
		// For Tipo "homologacao" the parameter path is "webservices/homologacao". Lookup errors
		// propagate as checked exceptions instead of being wrapped.
		return getParamValue(codIBGE, "webservices/" + Tipo, null);
	}
	
}
