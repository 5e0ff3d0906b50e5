/*
 * Builds the municipality object for the ACTCONV2 standard. get reads the homologation and
 * production webservice URLs and the parameters stored for an IBGE code, and isCompatible matches
 * the system name without regard to case.
 */
package br.com.dorrenex.api.nfse.padrao.actconv2;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class Actconv2Factory extends PadraoFactory {
	
	public Actconv2Factory() {
		super();
	}
	
	public static Municipio get(int codIBGE) throws XPathExpressionException, IOException, L2Exception {
		return new MunicipioActconv2(codIBGE, getParamValue(codIBGE, "webservices/homologacao", null), getParamValue(codIBGE, "webservices/producao", null), getParametros(codIBGE));
	}

	public static boolean isCompatible(String sistema) {
		return "ACTCONV2".equalsIgnoreCase(sistema);
	}

}
