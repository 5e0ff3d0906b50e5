/*
 * Picks the GINFES Municipio implementation for an IBGE code from its configured "versao". "3.0.0"
 * gives MunicipioGINFESv3, "2.0.4" gives MunicipioGINFESv204, and any other value, including a
 * missing one, gives MunicipioGINFES. Each one receives the homologation and production URLs read
 * from the same configuration.
 */
package br.com.dorrenex.api.nfse.padrao.ginfes;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public abstract class GINFESFactory extends PadraoFactory {
	@SuppressWarnings("deprecation")
	public static Municipio get(int codIBGE) throws Exception {
		String versao = getWebServiceURL(codIBGE, "versao");
		if ("3.0.0".equals(versao))
			return new MunicipioGINFESv3(codIBGE, getWebServiceURL(codIBGE, "homologacao"), getWebServiceURL(codIBGE, "producao"));
		else if ("2.0.4".equals(versao))
			return new MunicipioGINFESv204(codIBGE, getWebServiceURL(codIBGE, "homologacao"), getWebServiceURL(codIBGE, "producao"));
		else
			return new MunicipioGINFES(codIBGE, getWebServiceURL(codIBGE, "homologacao"), getWebServiceURL(codIBGE, "producao"));
	}

	private static String getWebServiceURL(int codIBGE, String path) throws XPathExpressionException, IOException, L2Exception {
		// Reads the parameter "webservices/" plus path for the municipality, with null as the
		// default.
		return getParamValue(codIBGE, "webservices/"+path, null);
	}
}
