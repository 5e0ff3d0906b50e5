/*
 * Creates a Thema municipality from the two base URLs configured for its code under
 * webservices/producao/url and webservices/homologacao/url, looked up with a null default.
 * isCompatible accepts the system name THEMA in any case.
 */
package br.com.dorrenex.api.nfse.padrao.thema;

import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class ThemaFactory extends PadraoFactory {
			
	public static MunicipioThema get(int municipio) throws javax.xml.xpath.XPathExpressionException, IOException, L2Exception {		
		return new MunicipioThema(municipio, 
			getWebServiceURL(municipio, "producao"), 
			getWebServiceURL(municipio, "homologacao")
		);
	}
	
	private static String getWebServiceURL(int municipio, String ambiente) throws XPathExpressionException, IOException, L2Exception {
		return getParamValue(municipio, "webservices/" + ambiente + "/url", null);
	}
	
	public static boolean isCompatible(String sistema) {		
		return sistema.equalsIgnoreCase("THEMA");
	}
}
