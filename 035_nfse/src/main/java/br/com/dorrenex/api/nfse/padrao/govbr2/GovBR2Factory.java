/*
 * Builds a GovBR2Municipio for a municipality code. It reads the code's configured production and
 * homologation endpoints and its data version into a parameter map, adds a fixed batch-submission
 * method path, and hands the map to the constructor. Every lookup runs before construction, so if
 * any lookup throws one of the declared exceptions, no object is created.
 */
package br.com.dorrenex.api.nfse.padrao.govbr2;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.padrao.abrasf.ABRASF2Factory;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.xpath.XPathExpressionException;

public class GovBR2Factory extends ABRASF2Factory {
	
	public static Municipio get(int codigo) throws XPathExpressionException, IOException, L2Exception {
		Map<String, Object> parametros = new TreeMap<>();
		parametros.put("url_producao", getWebServiceURL(codigo, "producao"));
		parametros.put("url_homologacao", getWebServiceURL(codigo, "homologacao"));
		parametros.put("xml_dados_versao", getWebServiceURL(codigo, "versaoDados"));
		parametros.put("param_versao", getWebServiceURL(codigo, "versaoDados"));
		parametros.put("SVC_Recepcionar_Lote_Rps", "metodo/RecepcionarLoteRps");
		return newMunicipioABRASF2(codigo, parametros);
	}

	private static MunicipioABRASF2 newMunicipioABRASF2(int codigo, Map<String, Object> parametros) {
		return new GovBR2Municipio(codigo, parametros);
	}

	/**
	 * Looks up the key "webservices/" plus servico for the code, so "producao" becomes
	 * "webservices/producao", and passes null as the default.
	 */
	protected static String getWebServiceURL(int codigo, String servico) throws XPathExpressionException, IOException, L2Exception {
		return getParamValue(codigo, "webservices/" + servico, null);
	}
}
