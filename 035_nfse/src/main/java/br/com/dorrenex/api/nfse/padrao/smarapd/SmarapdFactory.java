package br.com.dorrenex.api.nfse.padrao.smarapd;

import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class SmarapdFactory extends PadraoFactory {

	public static MunicipioSmarapd get(int codigoIBGE) throws XPathExpressionException, IOException, L2Exception {
		// Both URLs are read here, keyed by IBGE code under webservices/producao and
		// webservices/homologacao. The municipio picks one on each call according to its
		// environment.
		return new MunicipioSmarapd(codigoIBGE, getWebServiceURL(codigoIBGE, "producao"), getWebServiceURL(codigoIBGE, "homologacao"));
	}

	/**
	 * Retorna a URL do WebService
	 * 
	 * @param codigoIBGE
	 *            codigo do IBGE
	 * @param ambienteProducao
	 *            "producao" ou "homologacao"
	 * @return URL
	 * @throws IOException
	 * @throws XPathExpressionException
	 */
	private static String getWebServiceURL(int codigoIBGE, String ambienteProducao) throws XPathExpressionException, IOException, L2Exception {
		return getParamValue(codigoIBGE, "webservices/" + ambienteProducao, null);
	}

	/**
	 * Verifica se o padrao informado e o SMARAPD
	 * 
	 * @param padrao
	 *            padrao do municipio
	 * @return true se o padrao for SMARAPD
	 */
	public static boolean isCompatible(String padrao) {
		// Ignores case; a null padrao returns false.
		return "SMARAPD".equalsIgnoreCase(padrao);
	}
}
