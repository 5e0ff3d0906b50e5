/*
 * Combines an NF-e element taken from one XML input with the matching protocol element taken from
 * another into a new nfeProc document, and returns it as text. The static build stores the access
 * key and then calls buildNfeProc, which looks up the NF-e first and the protocol second. The key
 * is state shared by both lookups: when none is given, the NF-e lookup fills it in from the first
 * infNFe Id, so the protocol lookup can use it. Each input goes through parseDocument, which takes
 * text under 255 characters as a file path.
 */
package br.com.dorrenex.api.sefaz.xml;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlDistribuicao {
	private String chaveAcesso;

	public static String build(String xml, String protocolo, String chaveAcesso) throws TransformerException,
			ParserConfigurationException, SAXException, IOException, L2Exception {
		XmlDistribuicao xD = new XmlDistribuicao();
		xD.setChaveAcesso(chaveAcesso);
		return xD.buildNfeProc(xml, protocolo);
	}

	private void setChaveAcesso(String value) {
		// Removes every "NFe" occurrence, so an Id of the form "NFe" plus digits leaves only the
		// digits; both lookups compare against this bare key.
		chaveAcesso = value != null ? value.replace("NFe", "") : null;
	}

	public String buildNfeProc(String xmlLoteNfe, String xmlProtocolo) throws TransformerException,
			ParserConfigurationException, SAXException, IOException, L2Exception {

		// The NF-e must be found first: getNFeElement may set chaveAcesso when it was empty, and
		// getProtNFeElement compares against it.
		Element NFeElement = getNFeElement(xmlLoteNfe);

		if (NFeElement == null) {
			throw new L2Exception("A NF-e informada não foi localizada. NF-e: " + chaveAcesso);
		}
		Element protNFeElement = getProtNFeElement(xmlProtocolo);

		if (protNFeElement == null) {
			throw new L2Exception("O protocolo da NF-e informada não foi localizado. NF-e: " + chaveAcesso);
		}

		Element nfeProcElement = newDocument("nfeProc");
		Document docNfeProc = nfeProcElement.getOwnerDocument();
		nfeProcElement.setAttribute("xmlns", "http://www.portalfiscal.inf.br/nfe");
		nfeProcElement.setAttribute("versao", "3.10");
		// importNode with deep=true copies each whole subtree into the new document, because nodes
		// owned by another Document cannot be appended directly; NFe is placed before protNFe.
		nfeProcElement.appendChild(docNfeProc.importNode(NFeElement, true));
		nfeProcElement.appendChild(docNfeProc.importNode(protNFeElement, true));

		return XmlUtils.docToXml(docNfeProc);
	}

	private Element getProtNFeElement(String xmlProtocolo) throws SAXException, IOException,
			ParserConfigurationException {
		Document doc = parseDocument(xmlProtocolo); // parse the file
		// A chNFe counts only when its text equals the key and its parent is infProt; the element
		// returned is infProt's parent, the whole protocol wrapper.
		NodeList list = doc.getElementsByTagName("chNFe");
		for (int i = 0; i < list.getLength(); i++) {
			Node item = list.item(i);
			if (chaveAcesso.equals(item.getTextContent()) && item.getParentNode().getNodeName().equals("infProt")) {
				return (Element) item.getParentNode().getParentNode();
			}
		}

		return null;
	}

	private Element getNFeElement(String xmlLoteNfe) throws SAXException, IOException, ParserConfigurationException {
		Document doc = parseDocument(xmlLoteNfe); // parse the file
		NodeList list = doc.getElementsByTagName("infNFe");

		for (int i = 0; i < list.getLength(); i++) {
			Node item = list.item(i);
			// With no key given, the first infNFe wins: its Id, with the prefix stripped, becomes
			// the key, and its parent, the NFe element, is returned.
			if (StrUtils.isNullOrEmpty(chaveAcesso)) {
				Node itemId = item.getAttributes().getNamedItem("Id");
				setChaveAcesso(itemId.getTextContent());
				return (Element) item.getParentNode();
			}
			if (item.hasAttributes()) {
				// endsWith lets an Id of "NFe" plus the key match the bare key.
				Node itemId = item.getAttributes().getNamedItem("Id");
				// the Id carries the "NFe" prefix that chaveAcesso no longer has
				if (itemId != null && itemId.getTextContent().endsWith(chaveAcesso)) {
					return (Element) item.getParentNode();
				}
			}
		}

		return null;
	}

	/**
	 * Returns the root element, not the document; callers reach the document through
	 * getOwnerDocument.
	 */
	private static Element newDocument(String rootName) throws ParserConfigurationException {
		// create a new document from an implementation
		Document doc = newDocument();

		// create a root element and add it to the document
		Element rootElement = doc.createElement(rootName);
		doc.appendChild(rootElement);

		return rootElement;
	}

	private static Document newDocument() throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		DocumentBuilder db = dbf.newDocumentBuilder();
		return db.newDocument();
	}

	private static Document parseDocument(String xmlContent) throws SAXException, IOException,
			ParserConfigurationException {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// DOCTYPE declarations are rejected, so input that contains one fails with SAXException.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

		DocumentBuilder db = dbf.newDocumentBuilder();

		// short content is taken as a file path
		Document doc;
		// This threshold of 255 differs from XmlUtils.isFilePath, which uses 1024 and also checks
		// for newlines and a leading "<".
		if (xmlContent.length() < 255) {
			doc = db.parse(new File(xmlContent));
		} else {
			doc = db.parse(new InputSource(new StringReader(xmlContent)));
		}

		return doc;
	}

}
