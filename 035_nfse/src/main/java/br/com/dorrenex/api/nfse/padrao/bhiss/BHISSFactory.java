/*
 * Builds a MunicipioBHISS whose production and homologation service URLs are read from the
 * municipality's webservices/producao and webservices/homologacao parameters. isCompatible accepts
 * the standard name BHISS in any letter case.
 */
package br.com.dorrenex.api.nfse.padrao.bhiss;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class BHISSFactory extends PadraoFactory {
	
	public static Municipio get(int codMunicipio) throws Exception {
		return new MunicipioBHISS(codMunicipio, getWebServiceConfig(codMunicipio, "producao"), getWebServiceConfig(codMunicipio, "homologacao"));
	}
	
	private static String getWebServiceConfig(int codMunicipio, String ambiente) throws XPathExpressionException, IOException, L2Exception {
		return getParamValue(codMunicipio, "webservices/" + ambiente, null);
	}

	public static boolean isCompatible(String padrao) {
		return "BHISS".equalsIgnoreCase(padrao);
	}

}
