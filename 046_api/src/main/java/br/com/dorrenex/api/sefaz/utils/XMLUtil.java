/*
 * DOM helpers that write child elements and read them back by tag name, plus escaping and date
 * parsing for XML values. Writers create elements from a given Document and append or insert them
 * under a parent. Readers return the first descendant with a matching name, or its text, and
 * return null when nothing matches.
 */
package br.com.dorrenex.api.sefaz.utils;

import br.com.dorrenex.api.nfse.Entities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtil {
	
	public static String escapeXMLString(String text) {
		return Entities.XML.escape(text);
	}

	/**
	 * doc must be the parent's owner document, or appendChild raises WRONG_DOCUMENT_ERR.
	 */
	public static Element setElementValue(Document doc, Element parentNode, String name, String value) {
		Element newElement = doc.createElement(name);
		newElement.setTextContent(value);
		parentNode.appendChild(newElement);
		return newElement;
	}

	/**
	 * Inserts before the first direct child whose tag comes earliest in beforeList. With {"b","c"}
	 * and only a c child, the new element goes before that c. The parent check skips deeper
	 * descendants found by the tag search. If nothing matches, a null reference makes insertBefore
	 * append at the end.
	 */
	public static Element insertElementBefore(Document doc, Element parentNode, String name, String value, String[] beforeList) {
		Node beforeNode = null;
		for (int i = 0; i < beforeList.length; i++) {
			NodeList list = parentNode.getElementsByTagName(beforeList[i]);
			for (int j = 0; j < list.getLength(); j++) {
				if (list.item(j).getParentNode() == parentNode) {
					beforeNode = list.item(j);
					break;
				}
			}
			if (beforeNode != null) {
				break;
			}
		}
		Element newElement = doc.createElement(name);
		if (value != null) {
			newElement.setTextContent(value);
		}
		parentNode.insertBefore(newElement, beforeNode);
		return newElement;
	}

	public static String getChildElementValue(Node parentNode, String name) {
		if (parentNode instanceof Element) {
			return getChildElementValue((Element) parentNode, name);
		}
		return null;
	}
	
	public static Node getChildElement(Node parentNode, String name) {
		if (parentNode instanceof Element) {
			return getChildElement((Element) parentNode, name);
		}
		return null;
	}

	/**
	 * Searches all descendants in document order, so the first match may be a grandchild rather
	 * than a direct child.
	 */
	public static Node getChildElement(Element parentNode, String name) {
		NodeList childs = parentNode.getElementsByTagName(name);
		if (childs.getLength() > 0) {
			return childs.item(0);
		}
		return null;
	}

	public static String getChildElementValue(Element parentNode, String name) {
		NodeList childs = parentNode.getElementsByTagName(name);
		if (childs.getLength() > 0) {
			return childs.item(0).getTextContent();
		}
		return null;
	}
	
	/**
	 * Expects an offset such as "+02:00" or "Z". Unparseable text prints the stack trace and
	 * returns null, and null input also returns null.
	 */
	public static Date toDate(String value) {
		if (value != null) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
			try {
				return df.parse(value);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}	
}
