/*
 * Parses an XML response string into a DOM and flattens it into a sorted map whose keys are
 * slash-joined element paths and whose values are leaf text. processarXML looks for known response
 * elements in any namespace and hands each match to processTag, which recurses through the
 * children while extending the path. If no known element is present, the root element is flattened
 * instead.
 */
package br.com.dorrenex.api.sefaz.nfe3;

import br.com.dorrenex.api.sefaz.utils.OutputErrorHandle;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LerXML {

	public static Map<String, Object> processarXML(String xml) throws Exception {
		Map<String, Object> resposta = new TreeMap<String, Object>();

		// BUILDER
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Nao resolve entidades nem DTDs externos
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(new OutputErrorHandle(true));

		Document doc = null;

		try {
			// The first attempt encodes the text as UTF-8. If that parse throws, the retry uses
			// the platform default charset for the bytes, and any exception from the retry reaches
			// the caller.
			doc = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		} catch (Exception ex) {
			// Only the exact forms encoding="UTF-8"?> and encoding="utf-8"?> are rewritten to
			// ISO-8859-1; any other declaration goes to the retry as it is.
			String xmlValue = xml.replace("encoding=\"UTF-8\"?>", "encoding=\"ISO-8859-1\"?>");
			xmlValue = xmlValue.replace("encoding=\"utf-8\"?>", "encoding=\"ISO-8859-1\"?>");
			doc = builder.parse(new ByteArrayInputStream(xmlValue.getBytes()));
		}

		// Runs before flattening because processTag treats an element as a leaf only when its sole
		// child is #text.
		DomUtil.removeEmptyTextRecursive(doc);
		NodeList listaretConsReciNFe = null;
		Node item = null;
		
		String[] tagsRespostas = {"retConsStatServ", "retConsReciNFe", "retConsSitNFe", "retEnviNFe", "retInutNFe", "retEnvEvento"};
		int count = 0;
		
		// All matches write into the same map, so a repeated path overwrites. For example, two
		// retEvento children under retEnvEvento both write keys like
		// retEnvEvento/retEvento/infEvento/cStat, and the later one wins.
		for(String tagName : tagsRespostas){
			listaretConsReciNFe = doc.getElementsByTagNameNS("*", tagName);
			for (int j = 0; j < listaretConsReciNFe.getLength(); j++) {
				item = listaretConsReciNFe.item(j);
				processTag(tagName, item, resposta);
				count++;
			}
		}

		// The root's node name includes any namespace prefix, and that name becomes the key
		// prefix.
		if (count == 0) {
			item = doc.getDocumentElement();
			processTag(item.getNodeName(), item, resposta);			
		}
		
		return resposta;
	}
	
	/**
	 * Example: <retConsStatServ><cStat>107</cStat></retConsStatServ> yields key
	 * retConsStatServ/cStat with value 107. Attributes are not child nodes, so they never reach
	 * the map.
	 */
	private static void processTag(String prefix, Node node, Map<String, Object> resposta) throws Exception {
		NodeList listItens = node.getChildNodes();
		Node item;
		if (listItens.getLength() > 0) {
			item = listItens.item(0);
			// With mixed content, each text node is recursed into on its own and stored under a
			// key ending in /#text.
			if (listItens.getLength() == 1 && item.getNodeName().equals("#text")) {
				node = item;
			} else {
				for (int i = 0; i < listItens.getLength(); i++) {
					item = listItens.item(i);
					processTag(prefix + "/" + item.getNodeName(), item, resposta);
				}
				return;
			}
		}
		// A childless element arrives here as itself, and getNodeValue is null for elements, so
		// nothing is stored for it or for empty text.
		String value = node.getNodeValue();
		if (value == null || "".equals(value)) {
			return;
		}
		resposta.put(prefix, value);
	}
}
