/*
 * Builds the SEFAZ "proc" distribution XML by pairing a signed fiscal document with its
 * authorization response, and extracts a single NF-e from a batch. The static entry points create
 * an instance and store the access key with "NFe" removed. They then call instance methods that
 * parse strings into DOM trees, find elements by tag name, deep-import them under a fresh root
 * element and serialize the result. The stored key is shared state: it drives NF-e and protocol
 * matching and appears in error messages, so it is set before any lookup.
 */
package br.com.dorrenex.api.sefaz.xml;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlDistribuicao {

	/**
	 * Access key with every "NFe" removed; getNFeElement fills it from the document when it is
	 * null or empty.
	 */
	private String chaveAcesso;
	
	/**
	 * Retorna o XML de uma NF-e que está dentro de um xmlLote.
	 */
	public static String getXMLNFe(String xmlLote, String chaveAcesso, boolean nfeproc) throws TransformerException, ParserConfigurationException, SAXException, IOException, L2Exception {
		// A new instance per call keeps one call's key from affecting another.
		XmlDistribuicao api = new XmlDistribuicao();
		api.setChaveAcesso(chaveAcesso);
		return api.getNFeUnica(xmlLote, nfeproc);
	}
	
	/**
	 * Constroi o XML de distribuicao da NF-e, CT-e, CT-e OS ou Evento assinado pelo autorizador ou SEFAZ.
	 * @param xmlDocumento - XML do documento autorizado que e antes teria sido um EnviNFe
	 * @param xmlAutorizacao - String XML com o protocolo de autorizacao
	 * @param chaveAcesso - Chave de acesso da NF-e
	 * @return Uma String XML do XML distribuido
	 * @throws TransformerException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws L2Exception
	 */
	public static String build (final String xmlDocumento, final String xmlAutorizacao, String chaveAcesso) throws TransformerException, ParserConfigurationException, SAXException, IOException, L2Exception {
		// Null or empty inputs are rejected before any parsing takes place.
		if (StrUtils.isNullOrEmpty(xmlDocumento)) {
			throw new L2Exception("Informe o XML do documento fiscal.");
		}
		if (StrUtils.isNullOrEmpty(xmlAutorizacao)) {
			throw new L2Exception("Informe o XML com o protocolo de autoriza\ufffd\ufffdo.");
		}
		
		XmlDistribuicao api = new XmlDistribuicao();
		api.setChaveAcesso(chaveAcesso);
		
		// Identifica o tipo de documento pela tag raiz
		Document docDocumento = parseDocument(xmlDocumento); 
		// Root names are compared ignoring case, so "CTE" and "CTe" take the same branch.
		Element xmlRaiz = docDocumento.getDocumentElement();
		if ("envEvento".equalsIgnoreCase(xmlRaiz.getNodeName())) {
			return api.buildEventoProc(docDocumento, xmlAutorizacao);
			
		} else if ("enviMDFe".equalsIgnoreCase(xmlRaiz.getNodeName()) || "MDFe".equalsIgnoreCase(xmlRaiz.getNodeName()) || "mdfeRecepcaoLote".equalsIgnoreCase(xmlRaiz.getNodeName())) {
			return api.buildMDFeProc(docDocumento, xmlAutorizacao);
			
		} else if ("enviCTe".equalsIgnoreCase(xmlRaiz.getNodeName()) || "CTe".equalsIgnoreCase(xmlRaiz.getNodeName()) || "cteRecepcaoLote".equalsIgnoreCase(xmlRaiz.getNodeName())) {
			return api.buildCTeProc(docDocumento, xmlAutorizacao);
			
		} else if ("enviCTeOS".equalsIgnoreCase(xmlRaiz.getNodeName()) || "CTeOS".equalsIgnoreCase(xmlRaiz.getNodeName())) {
			return api.buildCTeOSProc(docDocumento, xmlAutorizacao);
			
		} else if ("inutNFe".equalsIgnoreCase(xmlRaiz.getNodeName())) {
			return api.buildInutNFeProc(docDocumento, xmlAutorizacao);
			
		} else {
			// Any root not listed above takes the NF-e path, which receives the raw string rather
			// than the parsed tree and parses it again.
			return api.buildNfeProc(xmlDocumento, xmlAutorizacao);
		}
		
	}

	private String buildInutNFeProc(Document docDocumento, String xmlAutorizacao) throws L2Exception, IOException, ParserConfigurationException, SAXException, TransformerException {
	
		// Every builder passes a null id, so getElementWithID returns the first infInut in
		// document order; the element enclosing it is what gets wrapped.
		Element elInutNFe = getElementWithID(docDocumento, "infInut", null);
		if (elInutNFe == null) {
			throw new L2Exception("O evento informado n\ufffdo foi localizada. ID: " + chaveAcesso);
		} else {
			elInutNFe = (Element)elInutNFe.getParentNode();
		}
		
		// On the response side the retInutNFe element itself is taken, not its parent.
		Document docRetInutNFe = parseDocument(xmlAutorizacao);
		Element elRetInutNFe = getElementWithID(docRetInutNFe, "retInutNFe", null);
		if (elRetInutNFe == null) {
			throw new L2Exception("O protocolo do InutNFe informado n\ufffdo foi localizado. ID: " + chaveAcesso);
		}
		
		Element procInutNFe = newDocument("procInutNFe");
		Document doc = procInutNFe.getOwnerDocument();
		procInutNFe.setAttribute("xmlns", "http://www.portalfiscal.inf.br/nfe");
		// The version is fixed here and does not follow the input.
		procInutNFe.setAttribute("versao", "4.00");
		// importNode with deep set to true copies the whole subtree into the new document; DOM
		// refuses to append a node owned by another Document.
		procInutNFe.appendChild(doc.importNode(elInutNFe, true));
		procInutNFe.appendChild(doc.importNode(elRetInutNFe, true));
			
		return XmlUtils.docToXml(doc);
	}

	private void setChaveAcesso(String chaveAcesso) {
		// replace strips every occurrence, not just a prefix. For example, an Id of "NFe" followed
		// by the key digits becomes the bare digits, so it compares equal to a chNFe value.
		this.chaveAcesso = chaveAcesso != null ? chaveAcesso.replace("NFe", "") : null;
	}

	public String buildEventoProc(Document docDocumento, String xmlAutorizacao) throws TransformerException, ParserConfigurationException, SAXException, IOException, L2Exception {
	
		// Only the first infEvento is used; its parent, the signed event, is wrapped together with
		// the whole retEvento element.
		Element elEventoNFe = getElementWithID(docDocumento, "infEvento", null);
		if (elEventoNFe == null) {
			throw new L2Exception("O evento informado n\ufffdo foi localizada. ID: " + chaveAcesso);
		} else {
			elEventoNFe = (Element)elEventoNFe.getParentNode();
		}
		
		Document docRetEvento = parseDocument(xmlAutorizacao);
		Element elRetEvento = getElementWithID(docRetEvento, "retEvento", null);
		if (elRetEvento == null) {
			throw new L2Exception("O protocolo do evento informado n\ufffdo foi localizado. ID: " + chaveAcesso);
		}
		
		Element procEventoNFe = newDocument("procEventoNFe");
		Document owner = procEventoNFe.getOwnerDocument();
		procEventoNFe.setAttribute("xmlns", "http://www.portalfiscal.inf.br/nfe");
		// The event wrapper always gets version 1.00, whatever the input declares.
		procEventoNFe.setAttribute("versao", "1.00");
		procEventoNFe.appendChild(owner.importNode(elEventoNFe, true));
		procEventoNFe.appendChild(owner.importNode(elRetEvento, true));
			
		return XmlUtils.docToXml(owner);
	}
	
	public String buildMDFeProc(Document docDocumento, String xmlAutorizacao) throws TransformerException, ParserConfigurationException, SAXException, IOException, L2Exception {
		
		// MDF-e pairs the element enclosing infMDFe with the element enclosing infProt under
		// mdfeProc.
		Element elMDFe = getElementWithID(docDocumento, "infMDFe", null);
		if (elMDFe == null) {
			throw new L2Exception("O MDF-e informado n\ufffdo foi localizada. ID: " + chaveAcesso);
		} else {
			elMDFe = (Element)elMDFe.getParentNode();
		}
		
		Document docProtMDFe = parseDocument(xmlAutorizacao);
		Element elProtMDFe = getElementWithID(docProtMDFe, "infProt", null);
		if (elProtMDFe == null) {
			throw new L2Exception("O protocolo do MDF-e informado n\ufffdo foi localizado. ID: " + chaveAcesso);
		} else {
			elProtMDFe = (Element)elProtMDFe.getParentNode();
		}
		
		Element procMDFe = newDocument("mdfeProc");
		Document doc = procMDFe.getOwnerDocument();
		procMDFe.setAttribute("xmlns", "http://www.portalfiscal.inf.br/mdfe");
		procMDFe.setAttribute("versao", "1.00");
		procMDFe.appendChild(doc.importNode(elMDFe, true));
		procMDFe.appendChild(doc.importNode(elProtMDFe, true));
			
		return XmlUtils.docToXml(doc);
	}
	
	public String buildCTeProc(Document docDocumento, String xmlAutorizacao) throws TransformerException, ParserConfigurationException, SAXException, IOException, L2Exception {
		
		Element elCTe = getElementWithID(docDocumento, "infCte", null);
		if (elCTe == null) {
			throw new L2Exception("O CT-e informado n\ufffdo foi localizada. ID: " + chaveAcesso);
		} else {
			elCTe = (Element)elCTe.getParentNode();
		}
		
		Document docProtCTe = parseDocument(xmlAutorizacao);
		Element elProtCTe = getElementWithID(docProtCTe, "infProt", null);
		if (elProtCTe == null) {
			throw new L2Exception("O protocolo do CT-e informado n\ufffdo foi localizado. ID: " + chaveAcesso);
		} else {
			elProtCTe = (Element)elProtCTe.getParentNode();
		}
		
		// The root version is copied from the protocol element; getAttribute returns "" when the
		// attribute is absent, so the root then carries an empty versao.
		String versao = elProtCTe.getAttribute("versao");
		
		Element procCTe = newDocument("cteProc");
		Document doc = procCTe.getOwnerDocument();
		procCTe.setAttribute("xmlns", "http://www.portalfiscal.inf.br/cte");
		procCTe.setAttribute("versao", versao);
		procCTe.appendChild(doc.importNode(elCTe, true));
		procCTe.appendChild(doc.importNode(elProtCTe, true));
			
		return XmlUtils.docToXml(doc);
	}
	
	public String buildCTeOSProc(Document docDocumento, String xmlAutorizacao) throws TransformerException, ParserConfigurationException, SAXException, IOException, L2Exception {
		
		// CT-e OS looks for the same infCte tag as CT-e; only the wrapper name cteOSProc differs.
		Element elCTeOS = getElementWithID(docDocumento, "infCte", null);
		if (elCTeOS == null) {
			throw new L2Exception("O CT-e OS informado n\ufffdo foi localizada. ID: " + chaveAcesso);
		} else {
			elCTeOS = (Element)elCTeOS.getParentNode();
		}
		
		Document docProtCTeOS = parseDocument(xmlAutorizacao);
		Element elProtCTeOS = getElementWithID(docProtCTeOS, "infProt", null);
		if (elProtCTeOS == null) {
			throw new L2Exception("O protocolo do CT-e OS informado n\ufffdo foi localizado. ID: " + chaveAcesso);
		} else {
			elProtCTeOS = (Element)elProtCTeOS.getParentNode();
		}
		
		String versao = elProtCTeOS.getAttribute("versao");

		Element procCTeOS = newDocument("cteOSProc");
		Document doc = procCTeOS.getOwnerDocument();
		procCTeOS.setAttribute("xmlns", "http://www.portalfiscal.inf.br/cte");
		procCTeOS.setAttribute("versao", versao);
		procCTeOS.appendChild(doc.importNode(elCTeOS, true));
		procCTeOS.appendChild(doc.importNode(elProtCTeOS, true));
			
		return XmlUtils.docToXml(doc);
	}
	
	public String buildNfeProc(String xmlDocumento, String xmlAutorizacao) throws TransformerException, ParserConfigurationException, SAXException, IOException, L2Exception {
		
		// This lookup must run before the protocol lookup: when no key was given it adopts the key
		// of the first infNFe, which getProtNFeElement then matches.
		Element elNFe = getNFeElement(xmlDocumento);
		if (elNFe == null) {
			throw new L2Exception("A NF-e informada n\ufffdo foi localizada. NF-e: " + chaveAcesso);
		}
		
		Element elProtNFe = null;
		// Any failure while parsing or searching the protocol is rethrown as an L2Exception
		// carrying the original message.
		try {
			elProtNFe = getProtNFeElement(xmlAutorizacao);
		} catch (Exception e1) {
			e1.printStackTrace();
			throw new L2Exception("O XML com o protocolo da NF-e n\ufffdo \ufffd v\ufffdlido: '" + e1.getMessage() + "'."); 
		}
		if (elProtNFe == null) {
			throw new L2Exception("O protocolo da NF-e informada n\ufffdo foi localizado. NF-e: " + chaveAcesso);
		}
		
		Element nfeProc = newDocument("nfeProc");
		Document doc = nfeProc.getOwnerDocument();
		nfeProc.setAttribute("xmlns", "http://www.portalfiscal.inf.br/nfe");
		String versao = elProtNFe.getAttribute("versao");
		// 4.00 is used when the protocol element has no versao.
		nfeProc.setAttribute("versao", StrUtils.isNullOrEmpty(versao) ? "4.00" : versao);
		nfeProc.appendChild(doc.importNode(elNFe, true));
		nfeProc.appendChild(doc.importNode(elProtNFe, true));
			
		return XmlUtils.docToXml(doc);
	}
	
	public String getNFeUnica(final String xmlLote, boolean nfeproc) throws TransformerException, ParserConfigurationException, SAXException, IOException, L2Exception {
		
		// This tree is edited in place: NF-e whose key differs are removed from it.
		Document document = parseDocument(xmlLote);
		
		Element elNFe = null;
		NodeList nodeList = document.getElementsByTagName("infNFe");
		// The loop walks backwards because the NodeList is live. Removing an NF-e shifts only the
		// entries after the current index, and those have already been visited.
		for (int i = nodeList.getLength()-1; i >= 0; i--) {
			Node node = nodeList.item(i);
			if (node.hasAttributes()) {
				Node attId = node.getAttributes().getNamedItem("Id");
				if (attId != null) {
					String id = attId.getTextContent();
					String chaveAcessoInfNFe = id != null ? id.replace("NFe", "") : null;
					
					if (!chaveAcesso.equals(chaveAcessoInfNFe)) {
						// This removes the infNFe's parent, the whole NF-e, from its enclosing
						// element.
						node.getParentNode().getParentNode().removeChild(node.getParentNode()); // Remove as NF-e diferentes da informada
					} else {
						elNFe = (Element)node.getParentNode();
						
						// For example, in a batch of three NF-e where the key matches the second:
						// with nfeproc false, the second NF-e is copied alone into a new document
						// as its root and the loop stops. With nfeproc true, the loop goes on and
						// the batch document is returned holding only that NF-e.
						if (!nfeproc) {
							document = newDocument();
							elNFe = (Element)document.importNode(elNFe, true);
							document.appendChild(elNFe);
							break;
						}
					}
				}
			}
		}
		
		// Thrown when no infNFe Id matches the key, including an empty batch.
		if (elNFe == null) {
			throw new L2Exception("A NF-e informada n\ufffdo foi localizada. NF-e: " + chaveAcesso);
		}
			
		return XmlUtils.docToXml(document, true);
	}
	
	private Element getProtNFeElement(String xmlAutorizacao) throws SAXException, IOException, ParserConfigurationException, TransformerException {

		Document docAutorizacao = parseDocument(xmlAutorizacao);
		
		// A match needs exact, case-sensitive text equal to the key and a chNFe directly under
		// infProt; the element enclosing that infProt is returned.
		NodeList nodeList = docAutorizacao.getElementsByTagName("chNFe");
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node chNFe = nodeList.item(i);
			String chNFeText = chNFe.getTextContent();
			
			if (chaveAcesso.equals(chNFeText)) {	
				if (chNFe.getParentNode().getNodeName().equals("infProt")) {
					return (Element)chNFe.getParentNode().getParentNode();
				}
			}
		}
		
		return null;
	}

	private Element getNFeElement(String xmlDocumento) throws SAXException, IOException, ParserConfigurationException, TransformerException {
		
		Document docDocumento = parseDocument(xmlDocumento);
		NodeList nodeList = docDocumento.getElementsByTagName("infNFe");
		
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node infNFe = nodeList.item(i);
		
			// With no key set, the first infNFe wins, and its Id with "NFe" removed becomes the
			// key for the rest of the call.
			if (StrUtils.isNullOrEmpty(chaveAcesso)) {
				setChaveAcesso(infNFe.getAttributes().getNamedItem("Id").getTextContent());
				return (Element)infNFe.getParentNode();
			}
			
			if (infNFe.hasAttributes()) {
				Node attId = infNFe.getAttributes().getNamedItem("Id");
				if (attId != null) {
					String id = attId.getTextContent();
					String chaveAcessoInfNFe = id != null ? id.replace("NFe", "") : null;
					
					if (chaveAcesso.equals(chaveAcessoInfNFe)) {
						return (Element)infNFe.getParentNode();
					}
				}
			}
		}
		
		return null;
	}
	
	private Element getElementWithID(Document doc, String tagName, String idValue) throws SAXException, IOException, ParserConfigurationException {
	
		// With a null idValue this returns the first element with the tag. Otherwise it returns
		// the parent of the first one whose Id equals idValue ignoring case.
		NodeList nodeListInfEvento = doc.getElementsByTagName(tagName);
		for (int i = 0; i < nodeListInfEvento.getLength(); i++) {
			Node node = nodeListInfEvento.item(i);
			if (idValue == null) {
				return (Element)node;
			} else if (node.hasAttributes()) {
				Node attId = node.getAttributes().getNamedItem("Id");
				if (attId != null && idValue.equalsIgnoreCase(attId.getTextContent())) {
					return (Element)node.getParentNode();
				}
			}
		}
		
		return null;
	}

	/**
	 * Only the root is returned; callers reach its document through getOwnerDocument.
	 */
	private static Element newDocument(String nomeRaiz) throws ParserConfigurationException {
		Document doc = newDocument();
		
		Element raiz = doc.createElement(nomeRaiz);
		doc.appendChild(raiz);
		
		return raiz;
	}

	private static Document newDocument() throws ParserConfigurationException {
		// A new factory with default settings is created on each call, so the builder is not
		// namespace-aware.
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
        return builder.newDocument();
	}
	
	private static Document parseDocument(String xmlDocumento) throws SAXException, IOException, ParserConfigurationException, TransformerException {

		// All parsing goes through XmlUtils.getXMLDoc, so its parser settings apply to every input
		// here.
		return XmlUtils.getXMLDoc(xmlDocumento);
	}
	
	private static String loadFromFile(String file) throws IOException {
	    
		// Each line is re-terminated with the platform separator, so the original line endings are
		// replaced and the last line also gets one; an empty file gives "".
		BufferedReader br = new BufferedReader(new FileReader(file));
	    String line = null;
	    StringBuilder sb = new StringBuilder();
	    String separator = System.getProperty("line.separator");
	    while( ( line = br.readLine() ) != null ) {
	        sb.append( line );
	        sb.append( separator );
	    }
	    
	    br.close();
	    return sb.toString();
	}
}
