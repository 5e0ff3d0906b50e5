/*
 * Serializes DOM documents and searches, reads and rewrites their trees by element name. The
 * lookups share one name rule, so a prefixed element such as ns:Valor is found by Valor whatever
 * its prefix. getChildNodeValue builds on getChildNode, and removerAcentos rewrites text and
 * attribute values in place.
 */
package br.com.dorrenex.api.nfse.xml;

import br.com.dorrenex.api.utils.StrUtils;

import java.io.StringWriter;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers of the municipal standards. Names match exactly or after a namespace prefix.
 */
public class XmlUtils {

	public static String docToXml(Document doc, boolean omitXmlDeclaration) throws TransformerException {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDeclaration ? "yes" : "no");
		// The encoding the parsed document declared is kept; with none, the transformer's default
		// applies.
		if (doc.getXmlEncoding() != null) t.setOutputProperty(OutputKeys.ENCODING, doc.getXmlEncoding());
		StringWriter sw = new StringWriter();
		t.transform(new DOMSource(doc), new StreamResult(sw));
		return sw.toString();
	}

	private static boolean nameMatches(Node n, String tag) {
		String name = n.getNodeName();
		// The colon is required, so Valor does not match xValor.
		return tag.equals(name) || name.endsWith(":" + tag);
	}

	/** Depth-first: every descendant named tag, in document order. */
	public static void getAllElementsByTagName(Node node, String tag, List<Node> elementos) {
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node c = children.item(i);
			if (c.getNodeType() == Node.ELEMENT_NODE && nameMatches(c, tag)) elementos.add(c);
			// Recursion runs for every child, matched or not, so matches nested inside a match are
			// collected too, after their ancestor.
			getAllElementsByTagName(c, tag, elementos);
		}
	}

	/** First descendant named tag, depth-first; null when none or node is null. */
	public static Node getChildNode(Node node, String tag) {
		if (node == null) return null;
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node c = children.item(i);
			if (c.getNodeType() != Node.ELEMENT_NODE) continue;
			if (nameMatches(c, tag)) return c;
			// A child's whole subtree is searched before its next sibling, so the result is the
			// first match in document order.
			Node r = getChildNode(c, tag);
			if (r != null) return r;
		}
		return null;
	}

	public static String getChildNodeValue(Node node, String tag) {
		Node n = getChildNode(node, tag);
		// getTextContent joins the text of all descendants, not only direct text.
		return n == null ? null : n.getTextContent();
	}

	/** Strips the accents of every text and attribute value below node. */
	public static void removerAcentos(Node node) {
		if (node == null) return;
		// Text-bearing nodes end the recursion; attribute nodes arrive here through the attribute
		// loop below.
		if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE || node.getNodeType() == Node.ATTRIBUTE_NODE) {
			node.setNodeValue(StrUtils.removerAcentos(node.getNodeValue()));
			return;
		}
		NamedNodeMap atts = node.getAttributes();
		if (atts != null) for (int i = 0; i < atts.getLength(); i++) removerAcentos(atts.item(i));
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) removerAcentos(children.item(i));
	}
}
