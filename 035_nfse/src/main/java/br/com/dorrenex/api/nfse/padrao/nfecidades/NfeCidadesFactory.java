/*
 * Creates the MunicipioNfeCidades for a municipality, reading its production and homologation URLs
 * from the "webservices/producao" and "webservices/homologacao" parameters with a null default.
 * isCompatible selects this factory for the pattern name NFE-CIDADES, ignoring case.
 */
package br.com.dorrenex.api.nfse.padrao.nfecidades;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class NfeCidadesFactory extends PadraoFactory {
	public static Municipio get(int codigoMunicipio) throws XPathExpressionException, IOException, L2Exception {
		// Production is fetched first to match the constructor, which takes urlProducao before
		// urlHomologacao.
		return
			new MunicipioNfeCidades(
				codigoMunicipio,
				NfeCidadesFactory.getWebServiceConfig(codigoMunicipio, "producao", null),
				NfeCidadesFactory.getWebServiceConfig(codigoMunicipio, "homologacao", null)
			);
	}
	
	private static String getWebServiceConfig(int codigoMunicipio, String secao, String defaultValue)
			throws XPathExpressionException, IOException, L2Exception {
		return getParamValue(codigoMunicipio, "webservices/" + secao, defaultValue);
	}
	
	public static boolean isCompatible(String xmlPadrao) {
		return "NFE-CIDADES".equalsIgnoreCase(xmlPadrao);
	}
}
