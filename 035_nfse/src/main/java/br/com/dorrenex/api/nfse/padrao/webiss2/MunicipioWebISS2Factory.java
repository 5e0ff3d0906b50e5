/*
 * Selects and builds the WebISS 2 municipality. isCompatible accepts the padrao WEBISS2 in any
 * case, and get reads the test URL, the production URL and the parameter map for the IBGE code
 * through PadraoFactory.
 */
package br.com.dorrenex.api.nfse.padrao.webiss2;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class MunicipioWebISS2Factory extends PadraoFactory {

	public static Municipio get(int codigoIBGE) throws XPathExpressionException, IOException, L2Exception  {
		
		// The test URL is passed before the production URL, matching the parameter order of the
		// MunicipioWebIss2 constructor.
		return new MunicipioWebIss2(codigoIBGE,
				getParamValue(codigoIBGE, "webservices/homologacao", null),
				getParamValue(codigoIBGE, "webservices/producao", null),
				getParametros(codigoIBGE));
		  
	}
	
	public static boolean isCompatible(String padrao)
	{
	   // The padrao is matched ignoring case, so "webiss2" also qualifies.
	   return "WEBISS2".equalsIgnoreCase(padrao);
	}


}
