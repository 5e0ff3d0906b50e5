/*
 * Creates the EloTech municipality object for a municipality code, always using the
 * "webservices/producao" configuration value as its URL, and accepts the pattern name "ELOTECH" in
 * any letter case.
 */
package br.com.dorrenex.api.nfse.padrao.elotech;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class EloTechFactory extends PadraoFactory {

	public static Municipio get(final int codigoMunicipio)
			throws XPathExpressionException, IOException, L2Exception {
		return new MunicipioEloTech(codigoMunicipio, getWebServiceConfig(codigoMunicipio, "producao"));
	}

	private static String getWebServiceConfig(int codigoMunicipio, String ambiente)
			throws XPathExpressionException, IOException, L2Exception {
		return getParamValue(codigoMunicipio, "webservices/" + ambiente, null);
	}

	public static boolean isCompatible(String nomePadrao) {
		return "ELOTECH".equalsIgnoreCase(nomePadrao);
	}

}
