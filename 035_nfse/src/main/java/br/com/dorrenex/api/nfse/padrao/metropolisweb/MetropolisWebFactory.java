/*
 * Creates MunicipioMetropolisWeb objects for a municipality code, reading each environment URL
 * from its "webservices/<ambiente>" parameter. It accepts both "MetropolisWeb" and "EDZA" as
 * padrão names, ignoring case.
 */
package br.com.dorrenex.api.nfse.padrao.metropolisweb;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

@SuppressWarnings("deprecation")
public class MetropolisWebFactory extends PadraoFactory {

	public static Municipio get(int codigo) throws XPathExpressionException, IOException, L2Exception {
		// The argument order matches the constructor: homologation first, then production.
		return new MunicipioMetropolisWeb(codigo, getWebServiceURL(codigo, "homologacao"), getWebServiceURL(codigo, "producao"));
	}
	
	public static boolean isCompatible(String padrao) {
		return "MetropolisWeb".equalsIgnoreCase(padrao) || "EDZA".equalsIgnoreCase(padrao);
	}
	
	protected static String getWebServiceURL(int codigo, String ambiente) throws XPathExpressionException, IOException, L2Exception {
		// The ambiente is joined into the parameter path, so "producao" reads
		// "webservices/producao"; the default passed is null.
		return getParamValue(codigo, "webservices/" + ambiente, null);
	}

}
