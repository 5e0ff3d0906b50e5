/*
 * Creates a MunicipioIntersol for a municipality code from its configured production and
 * homologation endpoint addresses.
 */
package br.com.dorrenex.api.nfse.padrao.intersol;

import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class IntersolFactory extends PadraoFactory {
	
	public static MunicipioIntersol get(int codigo) throws XPathExpressionException, IOException, L2Exception {
		return new MunicipioIntersol(codigo, getWebServiceURL(codigo, "producao"), getWebServiceURL(codigo, "homologacao"));
	}

	/**
	 * Reads "webservices/producao" or "webservices/homologacao" for the code, with null given as
	 * the default.
	 */
	private static String getWebServiceURL(int codigo, String ambiente) throws XPathExpressionException, IOException, L2Exception {
		return getParamValue(codigo, "webservices/" + ambiente, null);
	}
}
