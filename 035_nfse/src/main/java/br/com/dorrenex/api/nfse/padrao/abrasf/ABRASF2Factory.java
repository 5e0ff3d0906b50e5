/*
 * Builds a Municipio for an IBGE code by gathering its settings into a map with sorted keys, then
 * passing that map to MunicipioABRASF2Dyn. The map holds the production and homologation web
 * service URLs, the data version (with "2.00" as the third argument to getParamValue), a fixed
 * method path for batch reception, and one entry per named child of the "parametros" node.
 */
package br.com.dorrenex.api.nfse.padrao.abrasf;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ABRASF2Factory extends PadraoFactory {
	public static Municipio get(int codIBGE) throws XPathExpressionException, IOException, L2Exception {
		Map<String,Object> valores = new TreeMap<String,Object>(); // sorted keys

		valores.put("url_producao", getWebServiceURL(codIBGE, "producao"));
		valores.put("url_homologacao", getWebServiceURL(codIBGE, "homologacao"));
		
		valores.put("xml_dados_versao", getParamValue(codIBGE, "webservices/versao", "2.00"));
		
		valores.put("SVC_Recepcionar_Lote_Rps", "metodo/RecepcionarLoteRps");
		
		Node parametros = getParamNode(codIBGE, "parametros");
		
		if (parametros != null) synchronized (Municipio.class) {
			NodeList filhos = parametros.getChildNodes();
			for (int i = 0; i < filhos.getLength(); i++) {
				Node filho = filhos.item(i);
				
				// Text and comment child nodes have null attributes, so only element children are
				// read. Elements without a name attribute are skipped. For example, <p
				// name="serie">A</p> becomes the entry param_serie → "A". If two children share a
				// name, the later one replaces the earlier one in the map.
				if (filho.getAttributes() != null) {
					Node att = filho.getAttributes().getNamedItem("name");
					String nome = att != null ? att.getNodeValue() : null;
					if (nome != null) {
						valores.put("param_".concat(nome), filho.getTextContent());
					}
				}
			}
		}

		return newMunicipioABRASF2(codIBGE, valores);
	}

	private static MunicipioABRASF2 newMunicipioABRASF2(int codIBGE, Map<String, Object> valores) {
		return new MunicipioABRASF2Dyn(codIBGE, valores);
	}

	protected static String getWebServiceURL(int codIBGE, String ambiente) throws XPathExpressionException, IOException, L2Exception {
		return getParamValue(codIBGE, "webservices/" + ambiente, null);
	}
}
