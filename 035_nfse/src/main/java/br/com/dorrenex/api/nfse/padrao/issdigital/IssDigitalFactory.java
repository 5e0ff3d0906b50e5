/*
 * Creates ISS Digital municipalities, with the production URL read from the per-municipality
 * configuration. isCompatible matches the standard name "ISSDIGITAL" ignoring case.
 */
package br.com.dorrenex.api.nfse.padrao.issdigital;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class IssDigitalFactory extends PadraoFactory
{
	public static Municipio get(final int codigoMunicipio) throws XPathExpressionException, IOException, L2Exception
	{
		// Only the production endpoint is read, with a null padrao. No homologation URL is passed.
		return new MunicipioIssDigital(codigoMunicipio, getWebServiceConfig(codigoMunicipio, "producao", null));
	}

	private static String getWebServiceConfig(final int codigoMunicipio, final String ambiente, final String padrao) throws XPathExpressionException, IOException, L2Exception
	{
		// The configuration key is "webservices/" followed by the environment, e.g.
		// "webservices/producao".
		return getParamValue(codigoMunicipio, "webservices/" + ambiente, padrao);
	}

	public static boolean isCompatible(final String padrao)
	{
		return "ISSDIGITAL".equalsIgnoreCase(padrao);
	}
}
