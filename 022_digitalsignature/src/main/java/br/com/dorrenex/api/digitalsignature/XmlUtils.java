/*
 * Converts between XML text, files and DOM trees, and reads values from a DOM by slash-separated
 * tag paths. `getXmlText` and `getXMLDoc` accept either XML text or a file path, and `isFilePath`
 * decides which one they got. `nodeToXml` serialises a tree back to a string through a
 * `Transformer`. The `Document` lookups match the last path segment anywhere and then check its
 * ancestors, while the `Element` lookup walks down through first matches.
 * `protectSpecialCharacters` escapes text into numeric character references.
 */
package br.com.dorrenex.api.digitalsignature;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtils {

	/**
	 * These overloads default to keeping the XML declaration and to UTF-8.
	 */
	public static String docToXml( Document xmldoc ) throws TransformerException {
		return docToXml( xmldoc, false );
	}
	
	public static String docToXml( Document xmldoc, boolean omitDeclaration ) throws TransformerException {
		return docToXml( xmldoc, omitDeclaration, "UTF-8" );
	}

	public static String docToXml( Document xmldoc, boolean omitDeclaration, String encoding ) throws TransformerException {
		return nodeToXml( xmldoc, omitDeclaration, encoding );
	}

	/**
	 * Creates a new factory and identity `Transformer` on every call. The same encoding name sets
	 * the declared encoding, the bytes written and the decoding below. A `Node` that is not a
	 * `Document` serialises just that subtree.
	 */
	public static String nodeToXml( Node xmldoc, boolean omitDeclaration, String encoding ) throws TransformerException {
		DOMSource domSource = new DOMSource( xmldoc );
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		StreamResult result = new StreamResult( baos );
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty( OutputKeys.ENCODING, encoding );
		transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, (omitDeclaration ? "yes" : "no") );
		transformer.transform( domSource, result );
		// The bytes are decoded with encoding.
		try {
			return baos.toString( encoding );
		} catch (IOException e) {
			throw new TransformerException( e );
		}
	}

	/**
	 * For a path, the file text is returned with every line ending replaced by the platform
	 * separator, including after the last line. Text input is returned unchanged.
	 */
	public static String getXmlText( String xmlTextOrFilePath ) throws IOException {
		if (isFilePath( xmlTextOrFilePath )) {
			return loadFromFile( xmlTextOrFilePath );
		}
		return xmlTextOrFilePath;
	}

	public static Document getXMLDoc( String xmlTextOrFilePath ) throws TransformerException, ParserConfigurationException, SAXException,
			IOException {
		Document doc;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Nao resolver entidades externas
		factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		factory.setExpandEntityReferences( false );
		DocumentBuilder builder = factory.newDocumentBuilder();
		// For a path, `parse(String)` takes the argument as a system-id URI, unlike
		// `loadFromFile`, which opens it as a file name.
		if (isFilePath( xmlTextOrFilePath )) {
			doc = builder.parse( xmlTextOrFilePath );
		} else {
			// The text is read as characters, so no byte decoding takes place.
			doc = builder.parse( new InputSource( new StringReader( xmlTextOrFilePath ) ) );
		}
		return doc;
	}

	private static boolean isFilePath( String xml ) {
		// Any text shorter than 1024 characters with no "\n" that does not start with "<" counts as a path.
		// Whether the file exists is not checked.
		if (xml.length() < 1024 && xml.indexOf( "\n" ) == -1 && !xml.trim().startsWith( "<" )) {
			return true;
		}
		return false;
	}

	/**
	 * Decodes with the platform default charset through `FileReader`.
	 */
	private static String loadFromFile( String path ) throws IOException {
		BufferedReader reader = new BufferedReader( new FileReader( path ) );
		String line = null;
		StringBuilder stringBuilder = new StringBuilder();
		String ls = System.getProperty( "line.separator" );

		while ((line = reader.readLine()) != null) {
			stringBuilder.append( line );
			stringBuilder.append( ls );
		}
		reader.close();

		return stringBuilder.toString();
	}

	/**
	 * When `xsdPath` is an existing directory, returns the first file whose upper-cased name
	 * starts with the upper-cased root element name. For example, root "nfeProc" matches
	 * "NFEPROC_x.xsd". Which match wins depends on the order `listFiles` returns, and that order
	 * is not specified. In every other case, such as a plain file path, `xsdPath` is returned
	 * unchanged.
	 */
	public static String detectXSDFile( String xml, String xsdPath ) throws TransformerException, ParserConfigurationException, SAXException, IOException {
		if (xsdPath == null) {
			return null;
		}
		File f = new File( xsdPath );
		if (f.exists() && f.isDirectory()) {
			Document doc = getXMLDoc( xml );
			String docName = doc.getDocumentElement().getNodeName();
			docName = docName.toUpperCase();
			File[] listFiles = f.listFiles();
			for (File file : listFiles) {
				String name = file.getName().toUpperCase();
				if (name.startsWith( docName )) {
					return file.getAbsolutePath();
				}
			}
			// This fallback runs only when no name started with the root name; for an NFEPROC root
			// it then accepts names starting with PROCNFE.
			if ("NFEPROC".equalsIgnoreCase( docName )) {
				for (File file : listFiles) {
					String name = file.getName().toUpperCase();
					if (name.startsWith( "PROCNFE" )) {
						return file.getAbsolutePath();
					}
				}
			}
		}
		return xsdPath;
	}
	
	/**
	 * Collects every element named by the last segment and compares its ancestors with the earlier
	 * segments from right to left. Returns the text of the first candidate that matches all of
	 * them. The path is anchored only at its end: for "ide/nNF", any nNF whose parent is ide
	 * matches, wherever ide sits.
	 */
	public static String getTagValue( Document doc, String tagName ) {
		String[] nodeChain = tagName.split( "/" );
		NodeList docList = doc.getElementsByTagName( nodeChain[nodeChain.length-1] );
		for (int i = 0; i < docList.getLength(); i++) {
			Node node = docList.item( i );
			/* Comparar a hierarquia de nos para ter certeza que eh o mesmo no */
			int j = nodeChain.length-2;
			Node parent = node.getParentNode();
			// `j` reaching -1 means every earlier segment matched an ancestor, so the node is
			// accepted.
			for (; j >= -1; j--) {
				String nodeName = j >= 0 ? nodeChain[j] : null;
				if (nodeName == null) {
					return node.getTextContent();
				}
				if (nodeName.equals( parent.getNodeName() )) {
					parent = parent.getParentNode();
					continue;
				}
				break;
			}
		}
		return null;
	}
	
	/**
	 * Each segment takes the first descendant with that name at any depth, because
	 * `getElementsByTagName` searches the whole subtree. So "a/b" can return a `b` nested below a
	 * child of `a`, and returns null as soon as a segment finds nothing.
	 */
	public static String getTagValue( Element element, String tagName ) {
		String[] nodeChain = tagName.split( "/" );
		for (String nodeName : nodeChain) {
			element = getChildElement( element, nodeName );
			if (element == null) {
				return null;
			}
		}
		if (element != null) {
			return element.getTextContent();
		}
		return null;
	}
	
	private static Element getChildElement( Element parent, String name ) {
		NodeList l = parent.getElementsByTagName( name );
		if (l.getLength() > 0) {
			return (Element) l.item( 0 );
		}
		return null;
	}
	
	/**
	 * Uses the same ancestor check as the `Document` form of `getTagValue` but returns the node
	 * itself.
	 */
	private static Node getTagNode( Document doc, String tagName ) {
		String[] nodeChain = tagName.split( "/" );
		NodeList docList = doc.getElementsByTagName( nodeChain[nodeChain.length-1] );
		for (int i = 0; i < docList.getLength(); i++) {
			Node node = docList.item( i );
			/* Comparar a hierarquia de nos para ter certeza que eh o mesmo no */
			int j = nodeChain.length-2;
			Node parent = node.getParentNode();
			for (; j >= -1; j--) {
				String nodeName = j >= 0 ? nodeChain[j] : null;
				if (nodeName == null) {
					return node;
				}
				if (nodeName.equals( parent.getNodeName() )) {
					parent = parent.getParentNode();
					continue;
				}
				break;
			}
		}
		return null;
	}

	/**
	 * Returns null when no node matches the path or the node lacks the attribute.
	 */
	public static String getTagAttribute( Document doc, String tagName, String attrName ) {
		Node node = getTagNode( doc, tagName );
		if (node == null) {
			return null;
		}
		NamedNodeMap attrs = node.getAttributes();
		Node attr = attrs.getNamedItem( attrName );
		if (attr == null) {
			return null;
		}
		return attr.getTextContent();
	}

	/**
	 * Writes <, &, >, every char below 32 (tab and newline included) and every char above 126 as a
	 * decimal reference, so 'é' becomes "&#233;". Quotes are left as they are. If nothing changes,
	 * the same string is returned.
	 */
	public static String protectSpecialCharacters( String s ) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		boolean change = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt( i );
			boolean convert = c == '<' || c == '&' || c == '>';
			convert = convert || c > 126;   // 127 eh o DEL, caracter invisivel
			convert = convert || c < 32;
			if (convert) {
				// `codePointAt` joins a surrogate pair, so a character beyond U+FFFF becomes a
				// single reference, for example U+1F600 gives "&#128512;". The index then skips
				// the low surrogate.
				int cp = s.codePointAt( i );
				sb.append( "&#" + cp + ";" );
				i += Character.charCount( cp ) - 1;
				change = true;
			} else {
				sb.append( c );
			}
		}
		if (!change) {
			return s;
		}
		return sb.toString();
	}
}
