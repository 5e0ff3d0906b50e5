/*
 * Assembles processed fiscal XML by joining a signed document with its protocol response, and
 * extracts a single NF-e from a batch. build parses the input and picks an event, MDF-e or NF-e
 * wrapper from the root element name. Each builder then finds the document element and the
 * protocol element in separately parsed inputs, deep-imports both under a fresh root and
 * serializes the result. The instance holds the access key with "NFe" removed, and the NF-e
 * lookups compare it against the Id attribute of infNFe. Every input string goes through
 * parseDocument, which accepts either a file path or XML text.
 */
package br.com.dorrenex.api.sefaz.xml;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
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
     * Key with every "NFe" substring removed, e.g. "NFe123" becomes "123"; may be null, and
     * getNFeElement fills it from the first infNFe Id when empty.
     */
    private String chaveAcesso;
            
    /**
     * With lote true, returns the whole parsed input with every other NF-e removed; with lote
     * false, returns a new document holding only the matching NFe element.
     */
    public static String getXMLNFe(String xml, String chaveAcesso, boolean lote) throws TransformerException, ParserConfigurationException, SAXException, IOException, L2Exception {
        XmlDistribuicao xD = new XmlDistribuicao();
        xD.setChaveAcesso(chaveAcesso);
        return xD.getNFeUnica(xml, lote);
    }
     
    /**
     * The root element name picks the wrapper, ignoring case: envEvento gives procEventoNFe;
     * enviMDFe, MDFe or mdfeRecepcaoLote give mdfeProc; any other root gives nfeProc.
     */
    public static String build(String xml, String protocolo, String chaveAcesso) throws TransformerException, ParserConfigurationException, SAXException, IOException, L2Exception {
        XmlDistribuicao xD = new XmlDistribuicao();
        xD.setChaveAcesso(chaveAcesso);
        
        Document doc = parseDocument(xml); 
        String topName = doc.getDocumentElement().getNodeName();        
        
        if ( "envEvento".equalsIgnoreCase(topName) ) {
            return xD.buildEventoProc(doc, protocolo);
        } else if ( "enviMDFe".equalsIgnoreCase(topName) || "MDFe".equalsIgnoreCase(topName) || "mdfeRecepcaoLote".equalsIgnoreCase(topName)) {
            return xD.buildMDFeProc(doc, protocolo);            
        } else {
            // The NF-e path receives the original string rather than doc, so the input is parsed a
            // second time inside getNFeElement.
            return xD.buildNfeProc(xml, protocolo);
        }        
        
    }
    
    private void setChaveAcesso(String value) {
        this.chaveAcesso = value != null ? value.replace("NFe", "") : null;
    }
    
    /**
     * Takes the first infEvento and the first retEvento found without checking the key, which
     * appears only in the error messages.
     */
    public String buildEventoProc(Document doc, String xmlProtocolo) throws TransformerException, ParserConfigurationException, SAXException, IOException, L2Exception {                
        
        Element eventoElement = getElementWithID(doc, "infEvento", null);        
        if (eventoElement == null) { 
            throw new L2Exception("O evento informado não foi localizada. ID: " + chaveAcesso);
        }
        // The parent of infEvento is the event element itself, which is what the wrapper must
        // contain.
        eventoElement = (Element) eventoElement.getParentNode();        
        
        Document docProtocolo = parseDocument(xmlProtocolo);
        Element protEventoElement = getElementWithID(docProtocolo, "retEvento", null);
        if (protEventoElement == null) { 
            throw new L2Exception("O protocolo do evento informado não foi localizado. ID: " + chaveAcesso);
        }
                
        // The namespace is set as a plain attribute, and the version is fixed at 1.00 for this
        // wrapper.
        Element nfeProcElement = newDocument("procEventoNFe");
        Document docNfeProc = nfeProcElement.getOwnerDocument();
        nfeProcElement.setAttribute("xmlns", "http://www.portalfiscal.inf.br/nfe");
        nfeProcElement.setAttribute("versao", "1.00");                
        
        // importNode with deep copy is needed because nodes owned by another Document cannot be
        // appended directly; the event goes first, then its return.
        nfeProcElement.appendChild(docNfeProc.importNode(eventoElement, true));
        nfeProcElement.appendChild(docNfeProc.importNode(protEventoElement, true));
                    
        return XmlUtils.docToXml(docNfeProc);
    }    
    
    
    public String buildMDFeProc(Document doc, String xmlProtocolo) throws TransformerException, ParserConfigurationException, SAXException, IOException, L2Exception {                
        
        Element mdfeElement = getElementWithID(doc, "infMDFe", null);
        if (mdfeElement == null) { 
            throw new L2Exception("O MDF-e informado não foi localizada. ID: " + chaveAcesso);
        }
        // Climbs from infMDFe to the signed MDFe element; the protocol below likewise climbs from
        // infProt to the element enclosing it.
        mdfeElement = (Element) mdfeElement.getParentNode();
        
        Document docProtocolo = parseDocument(xmlProtocolo);
        Element protMDFeElement = getElementWithID(docProtocolo, "infProt", null);
        if (protMDFeElement == null) { 
            throw new L2Exception("O protocolo do MDF-e informado não foi localizado. ID: " + chaveAcesso);
        }
        protMDFeElement = (Element) protMDFeElement.getParentNode();
        
        Element nfeProcElement = newDocument("mdfeProc");
        Document docNfeProc = nfeProcElement.getOwnerDocument();
        nfeProcElement.setAttribute("xmlns", "http://www.portalfiscal.inf.br/mdfe");
        nfeProcElement.setAttribute("versao", "1.00");
        
        nfeProcElement.appendChild(docNfeProc.importNode(mdfeElement, true));
        nfeProcElement.appendChild(docNfeProc.importNode(protMDFeElement, true));
                    
        return XmlUtils.docToXml(docNfeProc);
    }    
        
    /**
     * getNFeElement must run before getProtNFeElement: when the key is empty it sets the key from
     * the first infNFe Id, and the protocol lookup then matches chNFe against that key.
     */
    public String buildNfeProc(String xmlLoteNfe, String xmlProtocolo) throws TransformerException, ParserConfigurationException, SAXException, IOException, L2Exception {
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
        String versao = protNFeElement.getAttribute("versao");
        // The wrapper copies the protocol's versao attribute, defaulting to "4.00" when it is
        // absent or empty.
        nfeProcElement.setAttribute("versao", StrUtils.isNullOrEmpty(versao) ? "4.00" : versao);                
        
        nfeProcElement.appendChild(docNfeProc.importNode(NFeElement, true));
        nfeProcElement.appendChild(docNfeProc.importNode(protNFeElement, true));
                    
        return XmlUtils.docToXml(docNfeProc);
    }

    public String getNFeUnica(String xmlLoteNfe, boolean lote) throws TransformerException, ParserConfigurationException, SAXException, IOException, L2Exception {
        
        Document doc = parseDocument(xmlLoteNfe);
                        
        Element NFeElement = null;
        
        NodeList list = doc.getElementsByTagName("infNFe");
        // Walks backwards because getElementsByTagName returns a live list; removing an NFe
        // shrinks it, and going from the end keeps the indices still to visit valid.
        for (int i = list.getLength() - 1; i >= 0; i--) {
            Node item = list.item(i);
            if (item.hasAttributes()) {
                Node itemId = item.getAttributes().getNamedItem("Id");
                if (itemId != null) {
                    String itemIdCh = itemId.getTextContent();
                    itemIdCh = (itemIdCh != null ? itemIdCh.replace("NFe", "") : null);
                    if (!chaveAcesso.equals(itemIdCh)) {                        
                        // Removes the whole enclosing NFe (the parent of infNFe) from its own
                        // parent, so the batch keeps only the matching NF-e; infNFe elements
                        // without an Id stay in place.
                        item.getParentNode().getParentNode().removeChild(item.getParentNode());
                    } else {
                        NFeElement = (Element) item.getParentNode();        
                        // Outside batch mode the match is copied into a fresh document and the
                        // loop stops, so the removals made so far don't affect the output.
                        if (!lote) {
                            doc = newDocument();
                            NFeElement = (Element) doc.importNode(NFeElement, true);
                            doc.appendChild(NFeElement);
                            break;
                        }
                    }
                }
            }
        }
        
        // Raised when no infNFe Id matched the key, in either mode.
        if (NFeElement == null) { 
            throw new L2Exception("A NF-e informada não foi localizada. NF-e: " + chaveAcesso);
        }
                
        return (XmlUtils.docToXml(doc, true));
    }

    /**
     * Needs a non-null key. A chNFe counts only when its text equals the key and its parent is
     * infProt; the result is the grandparent, the element enclosing infProt.
     */
    private Element getProtNFeElement(String xmlProtocolo) throws SAXException, IOException, ParserConfigurationException {
        
        Document doc = parseDocument(xmlProtocolo);
                    
        NodeList list = doc.getElementsByTagName("chNFe");
        for (int i = 0; i < list.getLength(); i++) {
            Node item = list.item(i);
            if (chaveAcesso.equals(item.getTextContent()) && (item.getParentNode().getNodeName().equals("infProt"))) {                
                return (Element) item.getParentNode().getParentNode();                
            }
        }
        
        return null;
    }
    
    /**
     * With an empty key, the first infNFe is taken as it is and its Id becomes the key; otherwise
     * its Id minus "NFe" must equal the key. Returns the parent of infNFe.
     */
    private Element getNFeElement(String xmlLoteNfe) throws SAXException, IOException, ParserConfigurationException {
        Document doc = parseDocument(xmlLoteNfe);
                    
        NodeList list = doc.getElementsByTagName("infNFe");
        for (int i = 0; i < list.getLength(); i++) {
            Node item = list.item(i);
            
            if (StrUtils.isNullOrEmpty(chaveAcesso)) {
                Node itemId = item.getAttributes().getNamedItem("Id");
                setChaveAcesso(itemId.getTextContent());
                return (Element) item.getParentNode();
            } else if (item.hasAttributes()) {
                Node itemId = item.getAttributes().getNamedItem("Id");
                if (itemId != null) {
                    String itemIdCh = itemId.getTextContent();
                    itemIdCh = (itemIdCh != null ? itemIdCh.replace("NFe", "") : null);
                    if (chaveAcesso.equals(itemIdCh)) {
                        return (Element) item.getParentNode();
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * With tagId null, returns the first element of that name itself; with a tagId, returns the
     * parent of the element whose Id matches ignoring case, one level up. Every call here passes
     * null.
     */
    private Element getElementWithID(Document doc, String tagName, String tagId) throws SAXException, IOException, ParserConfigurationException {
                
        NodeList list = doc.getElementsByTagName(tagName);
        for (int i = 0; i < list.getLength(); i++) {
            Node item = list.item(i);

            if (tagId == null) {
                return (Element) item;
            }
            
            if (item.hasAttributes()) {
                Node itemId = item.getAttributes().getNamedItem("Id");
                if (itemId != null) {
                    String itemIdCh = itemId.getTextContent();
                    if (tagId.equalsIgnoreCase(itemIdCh)) {
                        return (Element) item.getParentNode(); 
                    }
                }                
            }                       
        }
        
        return null;
    }
        
    /**
     * Creates a document holding one root of the given name and returns that root; callers reach
     * the document through getOwnerDocument.
     */
    private static Element newDocument(String rootName) throws ParserConfigurationException {

        Document doc = newDocument();
        Element rootElement = doc.createElement(rootName);
        doc.appendChild(rootElement);
        return rootElement;
    }

    private static Document newDocument() throws ParserConfigurationException {

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        return db.newDocument();
    }

    // Conteúdo curto é tratado como caminho de arquivo; caso contrário, como o próprio XML
    private static Document parseDocument(String xmlContent) throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Makes the parser reject any input that contains a DOCTYPE declaration.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder db = dbf.newDocumentBuilder();     

        Document doc;
        
        if (xmlContent.length() < 255) {
            try {
                // If parsing the path as a file fails, the same string is read as text by
                // loadFromFile and sent back through this method; a path that cannot be opened
                // there ends in an IOException.
                doc = db.parse(new File(xmlContent));
            } catch (Exception ex) {
                return parseDocument(loadFromFile(xmlContent));
            }
        } else {
            try {
                // Tries the platform default encoding first, then UTF-8, then ISO-8859-1; a
                // failure on the last attempt is thrown to the caller.
                doc = db.parse(new ByteArrayInputStream(xmlContent.getBytes()));
            } catch (Exception ex) {
                try {
                    doc = db.parse(new ByteArrayInputStream(xmlContent.getBytes("UTF-8")));
                } catch (Exception ex2) {                        
                    doc = db.parse(new ByteArrayInputStream(xmlContent.getBytes("ISO-8859-1")));
                }                
            }
        }
        
        return doc;
    }

    /**
     * Reads line by line with the platform default charset and rejoins the lines with the system
     * line separator, so the original line endings are replaced.
     */
    private static String loadFromFile(String file) throws IOException{
        BufferedReader reader = new BufferedReader( new FileReader (file));
        String line  = null;
        StringBuilder  stringBuilder = new StringBuilder();
        String         ls = System.getProperty("line.separator");

        while( ( line = reader.readLine() ) != null ) {
            stringBuilder.append(line);
            stringBuilder.append(ls);
        }

        reader.close();
        return stringBuilder.toString();
    }
}
