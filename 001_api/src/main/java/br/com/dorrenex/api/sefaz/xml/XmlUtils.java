/*
 * Helper routines for XML text: turning a DOM Document into a UTF-8 string, reading XML from a
 * file or from the string itself, parsing it into a Document, and choosing a schema file from a
 * directory by the document's root element name. getXmlText and getXMLDoc both rely on isFilePath
 * to decide whether the argument is a path or XML content, and detectXSDFile parses its input
 * through getXMLDoc.
 */
package br.com.dorrenex.api.sefaz.xml;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtils {
	/**
	 * Transforma um documento XML em string.
	 * 
	 * @param doc
	 *            Documento XML.
	 * @return Representação em string do documento.
	 * @throws TransformerException
	 * */
	public static String docToXml(Document doc) throws TransformerException {
		return docToXml(doc, false);
	}

	/**
	 * Output goes to a byte stream encoded as UTF-8 and is decoded back as UTF-8, so the
	 * declaration (kept when omitXmlDcl is false) matches the returned text.
	 */
	public static String docToXml(Document doc, boolean omitXmlDcl) throws TransformerException {
		DOMSource domSource = new DOMSource(doc);

		ByteArrayOutputStream writer = new ByteArrayOutputStream();
		StreamResult result = new StreamResult(writer);
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDcl ? "yes" : "no");
		transformer.transform(domSource, result);

		return new String(writer.toByteArray(), StandardCharsets.UTF_8);
	}

	public static String getXmlText(String docXML) throws IOException {
		// A path's contents are read line by line; any other argument is returned unchanged.
		return isFilePath(docXML) ? loadFromFile(docXML) : docXML;
	}

	public static Document getXMLDoc(String docXML) throws TransformerException, ParserConfigurationException,
			SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// Using factory get an instance of document builder
		DocumentBuilder db = dbf.newDocumentBuilder();

		// Parsing the document from a file path or from the XML text

		Document doc = isFilePath(docXML) ? db.parse(docXML) : db.parse(new InputSource(new StringReader(docXML)));

		return doc;
	}

	private static boolean isFilePath(String docXML) {
		// A path is any string under 1024 characters with no newline that does not start with "<".
		if (docXML.length() < 1024 && docXML.indexOf("\n") == -1 && !docXML.trim().startsWith("<")) {
			return true;
		}
		return false;
	}

	private static String loadFromFile(String file) throws IOException {
		// FileReader uses the platform default charset, and every line, the last one included,
		// gets the platform line separator, so the original line endings are replaced.
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line = null;
		StringBuilder stringBuilder = new StringBuilder();
		String ls = System.getProperty("line.separator");

		while ((line = reader.readLine()) != null) {
			stringBuilder.append(line);
			stringBuilder.append(ls);
		}
		reader.close();
		return stringBuilder.toString();
	}

	public static String detectXSDFile(String xml, String xsdPath) throws TransformerException,
			ParserConfigurationException, SAXException, IOException {
		if (xsdPath == null) {
			return null;
		}
		File f = new File(xsdPath);
		// When xsdPath is not an existing directory it is returned unchanged; a null xsdPath has
		// already returned null.
		if (f.exists() && f.isDirectory()) {
			Document doc = getXMLDoc(xml);
			String rootNode = doc.getDocumentElement().getNodeName();
			String msgType = rootNode.toUpperCase();
			File[] xsdFiles = f.listFiles();
			for (File xsd : xsdFiles) {
				// Takes the first file, in listFiles order, whose upper-cased name starts with the
				// upper-cased root name; for example, root "nfeProc" matches "nfeProc_x.xsd".
				if (xsd.getName().toUpperCase().startsWith(msgType)) {
					return xsd.getAbsolutePath();
				}
			}

			// nfeProc with no direct match falls back to a file whose name starts with "procNFe";
			// if there is none, the directory path is returned at the end.
			if ("NFEPROC".equalsIgnoreCase(msgType)) {
				for (File xsd : xsdFiles) {
					if (xsd.getName().toUpperCase().startsWith("PROCNFE")) {
						return xsd.getAbsolutePath();
					}
				}
			} else {
				// Any other root with no match returns the directory path itself.
				return xsdPath;
			}

		}

		return xsdPath;
	}
}
