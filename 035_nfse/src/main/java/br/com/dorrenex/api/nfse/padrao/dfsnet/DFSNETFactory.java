/*
 * Builds a MunicipioDFSNET for an IBGE municipality code from its configuration. The named entries
 * under "parametros" go into a sorted map. The registration length and the production and
 * homologation URLs are read as single values, and all of them are passed to the constructor.
 */
package br.com.dorrenex.api.nfse.padrao.dfsnet;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DFSNETFactory extends PadraoFactory
{
	/**
	 * Each child of the parametros node that has a name attribute becomes a map entry from that
	 * name to its text. Text nodes are skipped because DOM gives them no attributes. Without a
	 * configured length, 11 is kept, and a non-numeric value throws NumberFormatException from
	 * Integer.valueOf.
	 */
	public static Municipio get(int codigoIBGE) throws Exception
	{
		Map<String, Object> parametros = new TreeMap<String, Object>();

		Node node = getParamNode(codigoIBGE, "parametros");
		if (node != null) synchronized (Municipio.class)
		{
			NodeList lista = node.getChildNodes();
			for (int i = 0; i < lista.getLength(); i++)
			{
				Node item = lista.item(i);
				if (item.getAttributes() != null)
				{
					Node nomeAttr = item.getAttributes().getNamedItem("name");
					String nome = nomeAttr != null ? nomeAttr.getNodeValue() : null;

					if (nome != null)
						parametros.put(nome, item.getTextContent());
				}
			}
		}

		int tamInscr = 11;
		String valor = getWebServiceConfig(codigoIBGE, "incricao-municipal-tamanho");

		if (!StrUtils.isNullOrEmpty(valor))
			tamInscr = Integer.valueOf(valor);

		String wsurlproducao = getWebServiceConfig(codigoIBGE, "webservices/producao");
		String wsurlhomolo = getWebServiceConfig(codigoIBGE, "webservices/homologacao");

		return new MunicipioDFSNET(codigoIBGE, wsurlproducao, wsurlhomolo, parametros, tamInscr);
	}

	private static String getWebServiceConfig(int codigo, String caminho) throws XPathExpressionException, IOException, L2Exception
	{
		return getParamValue(codigo, caminho, null);
	}

}
