/*
 * Creates TIPlan municipality objects with production and homologation URLs read from each
 * municipality's parameters, and tells whether a pattern name means TIPlan.
 */
package br.com.dorrenex.api.nfse.padrao.tiplan;

import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class TIPlanFactory extends PadraoFactory {
	
	public static MunicipioTIPlan get(int codigoMunicipio) throws XPathExpressionException, IOException, L2Exception {
		
		return new MunicipioTIPlan(codigoMunicipio, getWebServiceURL(codigoMunicipio, "producao"), getWebServiceURL(codigoMunicipio, "homologacao"));
	}
	
	private static String getWebServiceURL(int codigoMunicipio, String ambiente) throws XPathExpressionException, IOException, L2Exception {
		
		// The parameter key is "webservices/" plus the environment, e.g.
		// "webservices/homologacao".
		return getParamValue(codigoMunicipio, "webservices/" + ambiente, null);
	}
	
	public static boolean isCompatible(String padrao) {
		
		// The match ignores case, so "tiplan" matches too; padrao must not be null.
		return padrao.equalsIgnoreCase("TIPlan");
	}
}
