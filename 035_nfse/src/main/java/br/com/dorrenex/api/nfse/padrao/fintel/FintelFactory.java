/*
 * Builds a MunicipioFintel for a municipality code from its stored homologacao and producao
 * web-service parameters, passed in the constructor's test-then-production order, plus all its
 * parameters; isCompatible matches the standard name ignoring case.
 */
package br.com.dorrenex.api.nfse.padrao.fintel;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class FintelFactory extends PadraoFactory {
	public static Municipio get(int municipio) throws XPathExpressionException, IOException, L2Exception {
		return new MunicipioFintel(municipio, getParamValue(municipio,  "webservices/homologacao", null), getParamValue(municipio, "webservices/producao", null), getParametros(municipio));
	}

	public static boolean isCompatible(final String nomePadrao) {		
		return "FINTEL".equalsIgnoreCase(nomePadrao);
	}

}
