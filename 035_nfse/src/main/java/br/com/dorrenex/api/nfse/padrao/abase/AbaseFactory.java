/*
 * Builds the municipality object for this NFS-e standard from per-municipality parameters, and
 * tells callers whether a padrao name selects this standard.
 */
package br.com.dorrenex.api.nfse.padrao.abase;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class AbaseFactory extends PadraoFactory {

	/**
	 * A fallback value is passed only for the homologation endpoint; the production lookup is
	 * given null, so the production URL is null unless configured.
	 */
	public static Municipio get(int codIBGE) throws XPathExpressionException, IOException, L2Exception {
		return new MunicipioAbase(codIBGE,
				getParamValue(codIBGE, "webservices/homologacao", "http://testenfse.abase.com.br/webservice/nfsews.asmx?wsdl"),
				getParamValue(codIBGE, "webservices/producao", null),
				getParametros(codIBGE));
	}
	
	/**
	 * The match ignores case, so "abase" also matches; a null padrao yields false.
	 */
	public static boolean isCompatible(String padrao) {
		return "ABASE".equalsIgnoreCase(padrao);
	}
	
}
