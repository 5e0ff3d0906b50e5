/*
 * Builds a MunicipioSistemas4r from the configured homologation and production webservice
 * parameters and the municipality's parameter map. The URLs are passed to the constructor
 * homologation first, matching its parameter order. isCompatible matches the system name ignoring
 * case, so "SISTEMAS4R" also selects this factory.
 */
package br.com.dorrenex.api.nfse.padrao.sistemas4r;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

public class Sistemas4rFactory extends PadraoFactory {

	public static Municipio get(int codigoMunicipio) throws XPathExpressionException, IOException, L2Exception {

		String linkHomologacao = getParamValue(codigoMunicipio, "webservices/homologacao", null);
		String linkProducao = getParamValue(codigoMunicipio, "webservices/producao", null);
		Map<String, Object> map = getParametros(codigoMunicipio);
				
		return new MunicipioSistemas4r(codigoMunicipio, linkHomologacao, linkProducao, map);

	}

	public static boolean isCompatible(String sistemaCidade) {
		return "Sistemas4r".equalsIgnoreCase(sistemaCidade);
	}

}
