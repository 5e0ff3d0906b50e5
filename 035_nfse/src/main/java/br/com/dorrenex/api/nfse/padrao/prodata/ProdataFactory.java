/*
 * Builds a MunicipioProdata for a municipality code, reading its homologation and production
 * endpoints from the configuration paths webservices/homologacao and webservices/producao. It
 * accepts the standard name PRODATA in any letter case.
 */
package br.com.dorrenex.api.nfse.padrao.prodata;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class ProdataFactory extends PadraoFactory {

	public static Municipio get(int municipio) throws XPathExpressionException, IOException, L2Exception {
		return new MunicipioProdata(municipio, getWebServiceConfig(municipio, "homologacao"), getWebServiceConfig(municipio, "producao"));
	}
	
	private static String getWebServiceConfig(int municipio, String ambiente) throws XPathExpressionException, IOException, L2Exception {
		// Passes null as the default, and a null or empty URL later makes getURLWebservice throw
		// when that environment is used.
		return getParamValue(municipio, "webservices/" + ambiente, null);
	}
	
	public static boolean isCompatible(String pPadrao) {
		
		return "PRODATA".equalsIgnoreCase(pPadrao);
	}
}
