/*
 * Creates a GIAP municipality from the configured homologation and production endpoints, or
 * returns null when neither is set. It also recognizes the "GIAP" standard name, ignoring case.
 */
package br.com.dorrenex.api.nfse.padrao.giap;

import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class GIAPFactory extends PadraoFactory {

	public GIAPFactory() {
		/* Only for static usage */
	}
	
	public static MunicipioGIAP get(int codigoIBGE) throws XPathExpressionException, IOException, L2Exception {
		String wsHomologacao = getParamValue(codigoIBGE, "webservices/homologacao", null);
		String wsProducao = getParamValue(codigoIBGE, "webservices/producao", null);
		// One configured endpoint is enough, and the other may stay null or empty. MunicipioGIAP
		// takes homologation before production, the reverse of the Fiorilli constructor.
		if (StrUtils.isNullOrEmpty(wsHomologacao) && StrUtils.isNullOrEmpty(wsProducao)) return null;
		
		return new MunicipioGIAP(codigoIBGE, wsHomologacao, wsProducao);
	}

	public static boolean isCompatible(String padrao) {
		return "GIAP".equalsIgnoreCase(padrao);
	}

}
