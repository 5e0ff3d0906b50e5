package br.com.dorrenex.api.esocial;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static XML helpers. Several accept either a file path or the XML text itself, and isFilePath
 * decides which.
 */
public class XmlUtils {

	
	/**
	 * Converter XML (Document) para String.
	 **/
	public static String docToXml(Document xmlDoc) 
	throws TransformerException
	{
		return docToXml(xmlDoc, false);
	}

	/**
	 * Converter XML (Document) para String.
	 **/
	public static String docToXml(Document xmlDoc, boolean omitDeclaration) 
	throws TransformerException
	{
		return docToXml(xmlDoc, omitDeclaration, "UTF-8");
	}
	
	/**
	 * Converter XML (Document) para String.
	 **/
	public static String docToXml(Document xmlDoc, boolean omitDeclaration, String encode) 
	throws TransformerException
	{
		return nodeToXml(xmlDoc, omitDeclaration, encode);
	}

	
	/**
	 * Converter XML (Node) para String.
	 **/
	public static String nodeToXml(Node xmlDoc, boolean omitDeclaration, String encode) 
	throws TransformerException
	{
		// The encoding named in the output properties defaults to UTF-8 through docToXml. The XML
		// declaration is kept unless omitDeclaration is true.
		DOMSource domSource = new DOMSource(xmlDoc);  
		ByteArrayOutputStream os = new ByteArrayOutputStream();  
		StreamResult result = new StreamResult(os);  
		Transformer transformer = TransformerFactory.newInstance().newTransformer();

		transformer.setOutputProperty(OutputKeys.ENCODING, encode);
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes":"no");

		transformer.transform(domSource, result);  
		
		return new String(os.toByteArray(), Charset.forName(encode));
	}

	
	/**
	 * Pega o TEXTO de um xml, tanto se ele vier como um path/caminho ou se for o XML em si (String) que será utilizada diretamente.
	 **/
	public static String getXmlText(String xmlTextOrFilePath) 
	throws IOException
	{
		// Decided only by isFilePath: short single-line values are read as files.
		return isFilePath(xmlTextOrFilePath) ?  
		            loadFromFile(xmlTextOrFilePath) :
		        	xmlTextOrFilePath; 
	}

	/**
	 * Pega o DOCUMENT de um xml, tanto se ele vier como um path/caminho ou se for o XML em si (String) que será utilizada
	 **/
	public static Document getXMLDoc(String xmlTextOrFilePath) 
	throws TransformerException, ParserConfigurationException, SAXException, IOException 
	{
		// Tenta determinar se ele é um caminho de arquivo ou se será tratado o XML como uma String
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// The factory is not namespace aware, so node names keep their prefix (for example
		// "sped:x"). detectXSDFile compares against these names.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder xmlDocBuilder = dbf.newDocumentBuilder();

		// XML text is parsed directly as characters, without converting it to bytes.
		return isFilePath(xmlTextOrFilePath)
		        ? xmlDocBuilder.parse(xmlTextOrFilePath)
		        : xmlDocBuilder.parse(new InputSource(new StringReader(xmlTextOrFilePath)));
	}
	
	
	
	/**
	 * Testa se o valor é um caminho de arquivo: seu tamanho deve ser menos de 1024 e não conter \n
	 * @param aValue - Caminha do arquivo
	 * @return true se for um caminho de um arquivo
	 */
	private static boolean isFilePath(String aValue ) {
		// Any value under 1024 characters with no "\n" that does not start with "<" counts as a
		// path. A null value throws NullPointerException.
		if ( aValue.length() < 1024 && aValue.indexOf("\n") == -1 && !aValue.trim().startsWith("<") ) {
			  return true;
		}
		
		return false;
	}
	
	/**
	 * Every line, including the last, ends with the system line separator. A "\r\n" file read on
	 * Linux comes back with "\n".
	 */
	private static String loadFromFile(String aFileName ) 
	throws IOException { 
		BufferedReader reader = new BufferedReader( new FileReader (aFileName));
		String line = null;
		StringBuilder stringBuilder = new StringBuilder();
		String ls = System.getProperty("line.separator");

		while( ( line = reader.readLine() ) != null ) {
			stringBuilder.append( line );
			stringBuilder.append( ls );
		}
		
		reader.close();

		return stringBuilder.toString();
	}

	
	/**
	 * Returns null for a null argument.
	 */
	public static String detectXSDFile(String xmlText, String xsdFilePathOrDir)
	throws TransformerException, ParserConfigurationException, SAXException, IOException 
	{
		if (xsdFilePathOrDir == null) return null;
		
		File dir = new File(xsdFilePathOrDir);
		
		if (dir != null && dir.exists() && dir.isDirectory()) {
			String tagName = getXMLDoc(xmlText).getDocumentElement().getNodeName().toUpperCase();
			
			File[] xsds = dir.listFiles();

			for(File f : xsds) {
				// Picks the first file whose name starts with the root tag name, ignoring case.
				// For example, root eSocial matches "ESOCIAL_v1.xsd". listFiles has no fixed
				// order, so with several matches the pick can vary.
				if (f.getName().toUpperCase().startsWith(tagName)) {
					return f.getAbsolutePath();
				}
			}
			
			// VERIFICAR SE O ARQUIVO É PROCNFE:
			if ("NFEPROC".equalsIgnoreCase(tagName)) {
				// nfeProc documents fall back to a file whose name starts with "PROCNFE".
				for(File f : xsds) {
					if (f.getName().toUpperCase().startsWith("PROCNFE")) {
						return f.getAbsolutePath();
					}
				}
			}
		}
		
		// If the argument is not a directory, or no file matches, it is returned unchanged.
		return xsdFilePathOrDir;
	}

	/**
	 * The path is matched from its last segment upward and only needs to match the nearest
	 * ancestors, not reach the root. "ideEmpregador/nrInsc" matches any nrInsc whose parent is
	 * ideEmpregador. The first match in document order wins.
	 */
	public static String getTagValue(Document doc, String strTags) {
		String[] tags = strTags.split("/");
		
		NodeList nl = doc.getElementsByTagName(tags[tags.length-1]);
		
		for(int i=0; i<nl.getLength(); i++) {
			Node n = nl.item(i);
			
			int idx = tags.length-2; // NA VERDADE A ULTIMA TAG JA FOI LIDA (NODELIST) PORTANTO O LACO DE BUSCA USA A PENULTIMA
			Node nParent = n.getParentNode();

			// idx reaching -1 means every segment has matched.
			while(idx >= -1) {
				String tag = idx >= 0 ? tags[idx] : null;
				
				if (tag == null) {// OBTEVE N
					return n.getTextContent();
				} 

				if ( tag.equals(nParent.getNodeName()) ) {
					nParent = nParent.getParentNode();
				} else {
					break;
				}

				idx--;
			}
		}
		
		return null;
	}

	/**
	 * Each step searches all descendants, not only direct children, and takes the first in
	 * document order. So "a/b" can find a b nested deeper inside a.
	 */
	public static String getTagValue(Element element, String strTags) {
		Element elem = element;
		
		for(String tag : strTags.split("/")) {
			elem = getChildElement(elem, tag);
			if (elem == null) return null;
		}

		return elem != null ? elem.getTextContent() : null;
	}
	
	private static Element getChildElement(Element element, String tagName) {
		NodeList list = element.getElementsByTagName(tagName);
		
		return list.getLength() > 0 ? (Element)list.item(0) : null;
	}


	/**
	 * Same suffix matching as getTagValue(Document, String), but returns the node itself.
	 */
	private static Node getTagNode(Document doc, String strTags) {
		String[] tags = strTags.split("/");
		
		NodeList nl = doc.getElementsByTagName(tags[tags.length-1]);
		
		for(int i=0; i<nl.getLength(); i++) {
			Node n = nl.item(i);
			
			int idx = tags.length-2; // NA VERDADE A ULTIMA TAG JA FOI LIDA (NODELIST) PORTANTO O LACO DE BUSCA USA A PENULTIMA
			Node nParent = n.getParentNode();

			while(idx >= -1) {
				String tag = idx >= 0 ? tags[idx] : null;
				
				if (tag == null) {// OBTEVE N
					return n;
				} 

				if ( tag.equals(nParent.getNodeName()) ) {
					nParent = nParent.getParentNode();
				} else {
					break;
				}

				idx--;
			}
		}
		
		return null;
	}

	
	/**
	 * Returns null when either the path or the attribute is missing.
	 */
	public static String getTagAttribute(Document doc, String strTags, String attrName) {
		Node node = getTagNode(doc, strTags);
		
		if (node == null) return null;
		
		Node nodeAttr = node.getAttributes().getNamedItem(attrName);
		
		if (nodeAttr == null) return null;
		
		return nodeAttr.getTextContent();
	}
	
	
	/**
	 * Método para pegar um texto/valor e trocar caracteres não permitidos como &lt; &gt; &amp;
	 * @param src - Texto a ser trocado, se for NULO retornará NULO.
	 * @return Retorna o texto trocado contendo &#888; para os caracteres especiais (ASCII > 126 ou < 32)
	 * 
	 */
	public static String protectSpecialCharacters(String src) {
	    // Replaces <, > and & and every char outside 32..126 with a numeric reference. For
	    // example, "a<b" becomes "a&#60;b", "é" becomes "&#233;" and a newline becomes "&#10;".
	    // Quotes are left as is.
	    if ( src == null ) return null;
		
		boolean trocado = false;
		
		StringBuffer sb = new StringBuffer();
		
		for (int i=0, c; i<src.length(); i += Character.charCount(c)) {
			c = src.codePointAt(i);
			boolean trocar = c == '<'
				             || c == '>'	             
				             || c == '&';
			
			if ( trocar || c > 126 || c < 32 ) { // Somente imprimíveis
				sb.append("&#"+c+";");
				trocado = true;
			} else {
				sb.append((char) c);
			}
		}
		
		// When nothing was replaced, the same String instance is returned.
		if (! trocado) return src;
		
		return sb.toString();
	}
	
	/**
	 * The new element is appended as the last child of parent. The value is set as text, so markup
	 * in it is escaped on serialization.
	 */
	public static Element setElementValue(Document xmlDoc, Element parent, String tag, String value) {
		Element elem = xmlDoc.createElement(tag);
		elem.setTextContent(value);
		parent.appendChild(elem);
		return elem;
	}
}
