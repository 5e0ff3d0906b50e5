/*
 * Converts between XML text and DOM documents and reads values out of them. getXmlText and
 * getXMLDoc both use isFilePath to decide whether a string is inline XML or a file name, and
 * docToXml serializes a Document back to text. Tag lookups take slash-separated paths. The
 * Document versions match the path against an element's nearest ancestors, while the Element
 * version walks down from the given element. detectXSDFile parses a message to pick a schema file
 * from a directory by its root element name, and protectSpecialCharacters escapes text as numeric
 * references.
 */
package br.com.dorrenex.api.sefaz.xml;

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

public class XmlUtils {

	/**
	 * Keeps the XML declaration and uses UTF-8.
	 */
	public static String docToXml(Document doc) throws TransformerException {
		return docToXml(doc, false);
	}

	public static String docToXml(Document doc, boolean omitXmlDcl) throws TransformerException {
		return docToXml(doc, omitXmlDcl, "UTF-8");
	}
	/**
	 * The encoding property sets the declared and serialized encoding; the returned String is
	 * decoded from those bytes with the same encoding.
	 */
	public static String docToXml(Document doc, boolean omitXmlDcl, String encoding) throws TransformerException {
		DOMSource domSource = new DOMSource(doc);
		ByteArrayOutputStream writer = new ByteArrayOutputStream ();
		StreamResult result = new StreamResult(writer);
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDcl ? "yes" : "no");
		transformer.transform(domSource, result);
		return new String(writer.toByteArray(), Charset.forName(encoding));
	}

	/**
	 * Applies the same test as getXMLDoc, so a short one-line string not starting with "<" is read as
	 * a file name.
	 */
	public static String getXmlText(String docXML) throws IOException {
		
		return (isFilePath(docXML)) ? loadFromFile(docXML) : docXML;
	}

	/**
	 * Both inline text and file names give a non-validating DOM with external entities and
	 * XInclude off.
	 */
	public static Document getXMLDoc(String docXML) throws TransformerException, ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Nao resolve entidades externas
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		// A file path goes to parse(String), which takes it as a URI; inline XML is read as
		// characters, so no charset conversion applies.
		return (isFilePath(docXML)) ? db.parse(docXML) : db.parse(new InputSource(new StringReader(docXML)));
	}

	/**
	 * Any string under 1024 characters with no "\n" that does not start with "<" counts as a path.
	 * Null input throws NullPointerException.
	 */
	private static boolean isFilePath(String docXML) {
		//Considera String que seja arquivo com menos de 1kb e sem nenhum "line-feed"
		if (docXML.length() < 1024  && docXML.indexOf("\n") == -1 && !docXML.trim().startsWith("<")) {
			return true;
		}
		return false;
	}

	private static String loadFromFile(String file) throws IOException {
		  // FileReader decodes with the platform default charset, and the finally block closes the
		  // reader even if readLine fails.
		  BufferedReader reader = new BufferedReader( new FileReader (file));
		  String         line = null;
		  StringBuilder  stringBuilder = new StringBuilder();
		  // Every line, the last included, gets the platform separator, so line endings can differ
		  // from the file's own.
		  String         ls = System.getProperty("line.separator");

		  try {
		  while( ( line = reader.readLine() ) != null ) {
		      stringBuilder.append( line );
		      stringBuilder.append( ls );
		  }
		  } finally {
		  reader.close();
		  }

		 return stringBuilder.toString();
	}
		
	public static String detectXSDFile(String xml, String xsdPath) throws TransformerException, ParserConfigurationException, SAXException, IOException {

		// A null path gives null, and a path that is not an existing directory is returned
		// unchanged without parsing xml.
		if (xsdPath == null) {
			return null;
		}
		File f = new File(xsdPath);
		if (!(f.exists() && f.isDirectory())) {
			return xsdPath;
		}

		Document doc = getXMLDoc(xml);
		// For example a root nfeProc gives NFEPROC, which matches a file named nfeProc.xsd.
		String msgType = doc.getDocumentElement().getNodeName();
		msgType = msgType.toUpperCase();
		File[] xsdFiles = f.listFiles();
		// The first file in listing order wins, and listFiles gives no fixed order. A root NFe
		// yields "NFE", which also matches nfeProc.xsd.
		for (File xsd : xsdFiles) {
			if (xsd.getName().toUpperCase().startsWith(msgType)) {
				return xsd.getAbsolutePath();
			}
		}

		// NFEPROC tambem aceita XSD com nome iniciado por PROCNFE
		if ("NFEPROC".equalsIgnoreCase(msgType)) {
			for (File xsd : xsdFiles) {
				if (xsd.getName().toUpperCase().startsWith("PROCNFE")) {
					return xsd.getAbsolutePath();
				}
			}
		}
		
		// With no match the directory path itself is returned.
		return xsdPath;
	}

	/**
	 * For "a/b/c", each c element is tried in document order; its parent must be b and that one's
	 * parent a. The path need not start at the root, and a name without a slash returns the first
	 * element with that name. Returns null when nothing matches.
	 */
	public static String getTagValue(Document doc, String tagName) {
		String[] partes = tagName.split("/");
		tagName = partes[partes.length -1];

		NodeList itens = doc.getElementsByTagName(tagName);
		for (int i = 0; i < itens.getLength(); i++) {
			Node item = itens.item(i);
			int level = partes.length - 2;

			Node parentNode = item.getParentNode();
			while (level >= -1) {
				// Level -1 means every path segment has matched.
				String parentTagName = ((level >= 0)? partes[level] : null);
				if (parentTagName == null) {
					return item.getTextContent();
				}
				if (!parentTagName.equals(parentNode.getNodeName())) {
					break;
				}
				parentNode = parentNode.getParentNode();
				level--;
			}
		}
		return null;
	}
	
	/**
	 * getElementsByTagName searches all descendants, so "b/c" takes the first b at any depth under
	 * underNode, then the first c at any depth under it. Returns null as soon as a segment is
	 * missing.
	 */
	public static String getTagValue(Element underNode, String tagName) {
		String[] partes = tagName.split("/");
		for (String childName : partes) {
			underNode = getChildElement(underNode, childName);
			if (underNode == null) {
				return null;
			}
		}
		if (underNode != null) {
			return underNode.getTextContent();
		}
		return null;
	}
	
	private static Element getChildElement(Element parentNode, String nodeName) {
		NodeList childs = parentNode.getElementsByTagName(nodeName);
		if (childs.getLength() > 0) {
			return (Element)childs.item(0);
		}
		return null;
	}
	
	/**
	 * Same ancestor matching as getTagValue(Document, String), but returns the element itself.
	 */
	private static Node getTagNode(Document doc, String tagName) {
		String[] partes = tagName.split("/");
		tagName = partes[partes.length -1];

		NodeList itens = doc.getElementsByTagName(tagName);
		for (int i = 0; i < itens.getLength(); i++) {
			Node item = itens.item(i);
			int level = partes.length - 2;

			Node parentNode = item.getParentNode();
			while (level >= -1) {
				String parentTagName = ((level >= 0)? partes[level] : null);
				if (parentTagName == null) {
					return item;
				}
				if (!parentTagName.equals(parentNode.getNodeName())) {
					break;
				}
				parentNode = parentNode.getParentNode();
				level--;
			}
		}
		return null;
	}

	/**
	 * Uses the first element the path matches. Returns null if there is none or it lacks the
	 * attribute.
	 */
	public static String getTagAttribute(Document doc, String tagName, String attName) {
		Node node = getTagNode(doc, tagName);
		if (node == null) {
			return null;
		}
		node = node.getAttributes().getNamedItem(attName);
		if (node == null) {
			return null;
		}
		return node.getTextContent();
	}

	/**
	 * Writes each char below 32 (tab, CR and LF included) or above 126, plus <, & and >, as a
	 * decimal reference. For example, 'é' becomes "&#233;". Quotes are left as they are.
	 */
	public static String protectSpecialCharacters(String originalUnprotectedString) { 

         if (originalUnprotectedString == null) { 
             return null; 
         } 

         boolean anyCharactersProtected = false; 

         StringBuffer stringBuffer = new StringBuffer(); 
         
         for (int i = 0; i < originalUnprotectedString.length(); i++) { 
             int ch = originalUnprotectedString.codePointAt(i); 
             // A supplementary character skips its low surrogate, so U+1F600 gives one reference,
             // "&#128512;".
             i += Character.charCount(ch) - 1; 

             boolean controlCharacter = ch < 32; 
             boolean unicodeButNotAscii = ch > 126; 
             boolean characterWithSpecialMeaningInXML = (ch == '<' || ch == '&' || ch == '>'); 

             if (characterWithSpecialMeaningInXML || unicodeButNotAscii || controlCharacter) { 
                 stringBuffer.append("&#").append(ch).append(";"); 
                 anyCharactersProtected = true; 
             } else { 
                 stringBuffer.appendCodePoint(ch); 
             } 
         } 
         // When nothing was escaped, the input instance itself is returned.
         if (anyCharactersProtected == false) { 
             return originalUnprotectedString; 
         } 

         return stringBuffer.toString(); 
     }

}
