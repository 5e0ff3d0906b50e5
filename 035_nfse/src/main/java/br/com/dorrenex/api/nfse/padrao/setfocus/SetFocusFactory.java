package br.com.dorrenex.api.nfse.padrao.setfocus;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.padrao.abrasf.ABRASF2Factory;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.xpath.XPathExpressionException;

/**
 * Factory para municipios SetFocus, baseados no padrao ABRASF2
 *
 */
public class SetFocusFactory extends ABRASF2Factory {
	/**
	 * Obtem o municipio configurado
	 * @param aCidade id do municipio
	 * @throws XPathExpressionException
	 * @throws IOException
	 * @throws L2Exception
	 */
	public static Municipio get(int aCidade) throws XPathExpressionException, IOException, L2Exception {
		// The TreeMap keeps the parameters ordered by key; SetFocusMunicipio receives this map as
		// its WS parameters.
		Map<String, Object> params = new TreeMap<String, Object>();

		params.put("url_producao", getWebServiceURL(aCidade, "producao"));
		params.put("url_homologacao", getWebServiceURL(aCidade, "homologacao"));
		// This is a version value read from the "webservices/versao" entry, not a URL. It uses the
		// same lookup as the two URLs above.
		params.put("xml_dados_versao", getWebServiceURL(aCidade, "versao"));
		params.put("SVC_Recepcionar_Lote_Rps", "metodo/RecepcionarLoteRps");

		return newMunicipioABRASF2(aCidade, params);
	}
	
	private static MunicipioABRASF2 newMunicipioABRASF2(int aCidade, Map<String, Object> aParams) {
		return new SetFocusMunicipio(aCidade, aParams);
	}

	/**
	 * Obtem URL do webservice
	 * @param aCidade id do municipio
	 * @param aTipoAmbiente ("producao", "homologacao")
	 * @return URL do webservices
	 * @throws XPathExpressionException
	 * @throws IOException
	 * @throws L2Exception
	 */
	protected static String getWebServiceURL(int aCidade, String aTipoAmbiente) throws XPathExpressionException, IOException, L2Exception{
		// Reads the entry "webservices/<aTipoAmbiente>", e.g. "webservices/producao", passing null
		// as the default.
		return getParamValue(aCidade, "webservices/"+aTipoAmbiente, null);
	}
}
