/*
 * Builds a Fiorilli municipality from the configuration for an IBGE code, and recognizes the
 * standard's name. get reads the production and homologation endpoints under "webservices/" and
 * passes them to MunicipioFiorilli with production first.
 */
package br.com.dorrenex.api.nfse.padrao.fiorilli;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class FiorilliFactory extends PadraoFactory {

	public FiorilliFactory() {
		/* only for static usage */
	}
	
	public static Municipio get(int codigoIBGE) throws XPathExpressionException, IOException, L2Exception {
		// Production has no fallback and may be null. Homologation falls back to a fixed default
		// endpoint when its setting is absent.
		return new MunicipioFiorilli(codigoIBGE
				, getWebServiceConfig(codigoIBGE, "producao", null)
				, getWebServiceConfig(codigoIBGE, "homologacao", "http://fi1.fiorilli.com.br:5663/IssWeb-ejb/IssWebWS/IssWebWS?wsdl"));
	}

	private static String getWebServiceConfig(int codigoIBGE, String tipoAmbiente, String wsDefault) throws XPathExpressionException, IOException, L2Exception {
		return getParamValue(codigoIBGE, "webservices/" + tipoAmbiente, wsDefault);
	}

	public static boolean isCompatible(String padrao) {
		// The match ignores case, so "fiorilli" and "Fiorilli" both qualify. A null name gives
		// false.
		return "FIORILLI".equalsIgnoreCase(padrao);
	}

}
