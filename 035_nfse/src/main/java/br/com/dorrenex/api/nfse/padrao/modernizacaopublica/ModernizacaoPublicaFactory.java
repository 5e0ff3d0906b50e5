/*
 * Creates the Municipio for the MODERNIZACAOPUBLICA pattern. The homologation and production web
 * service URLs are read from the municipality's parameters under "webservices/homologacao" and
 * "webservices/producao". isCompatible decides whether a configured pattern name selects this
 * factory.
 */
package br.com.dorrenex.api.nfse.padrao.modernizacaopublica;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class ModernizacaoPublicaFactory extends PadraoFactory {
	public static Municipio get(int codigoMunicipio) throws XPathExpressionException, IOException, L2Exception {
		// The homologation URL is passed first because that is the order of the
		// MunicipioModernizacaoPublica constructor parameters.
		return
			new MunicipioModernizacaoPublica(
				codigoMunicipio,
				getWebServiceURL(codigoMunicipio, "homologacao"),
				getWebServiceURL(codigoMunicipio, "producao")
			);
	}

	public static boolean isCompatible(String xmlPadrao) {
		// The comparison ignores case, so "ModernizacaoPublica" also matches.
		return "MODERNIZACAOPUBLICA".equalsIgnoreCase(xmlPadrao);
	}
	
	protected static String getWebServiceURL(int codigoMunicipio, String secaoAmbiente)
						throws XPathExpressionException, IOException, L2Exception {
		return getParamValue(codigoMunicipio, "webservices/" + secaoAmbiente, null);
	}
}
