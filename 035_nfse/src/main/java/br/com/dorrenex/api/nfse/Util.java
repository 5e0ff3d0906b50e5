/*
 * Static helpers for the NFS-e classes that read and build W3C DOM trees, format numbers and dates
 * as XML text, parse date strings, and pad or strip strings. The readers match a child by tag name
 * in one of two ways: ignoring case, or by a namespace-prefixed name ending in ':' plus the tag,
 * so 'ns2:Numero' matches 'Numero'. The set and add methods build on one another. Limited and
 * typed overloads truncate or convert the value, then delegate to the String forms of
 * addXMLElement or setXMLElement, which create elements through the parent's owner document.
 * xmlToString turns a finished node back into text.
 */
package br.com.dorrenex.api.nfse;

import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Util {

	/**
	 * Retorna o valor de um node filho
	 * 
	 * @param node Node que possui os dados
	 * @param tagName nome do node
	 * 
	 * @return valor contido no TAG
	 */
	public static String getChildValue(Node node, String tagName) {
		return getChildValue(node, tagName, false);
	}

	/**
	 * With deep set, the search is the depth-first one of getChildElement, and the result is the
	 * DOM's own getTextContent, which joins the text of all descendants. Otherwise only direct
	 * children are checked, and Util.getTextContent keeps only their own text and CDATA, returning
	 * null when there is none.
	 */
	public static String getChildValue(Node node, String tagName, boolean deep) {
		if( node==null ) return null;
		if( deep ) {
			node = getChildElement(node, tagName);
			return node!=null? node.getTextContent(): null ;
		}
		Node child = node.getFirstChild();
		while( child!=null ) {
			if( child.getNodeName().equalsIgnoreCase(tagName) || child.getNodeName().endsWith(":"+tagName) ) return getTextContent(child);
			child = child.getNextSibling();
		}
		return null;
	}
	
	/**
	 * Depth-first pre-order search: each child is tested, then its whole subtree, before the next
	 * sibling, so a match nested in an earlier child wins over a later direct child. Returns null
	 * when nothing matches; root must not be null.
	 */
	public static Node getChildElement(Node root, String tagName) {
		Node child = root.getFirstChild();
		while( child!=null ) {
			if( child.getNodeName().equalsIgnoreCase(tagName) || child.getNodeName().endsWith(":"+tagName) ) return child;
			Node node = getChildElement(child, tagName);
			if( node!=null ) return node;
			child = child.getNextSibling();
		}
		return null;
	}

	/**
	 * Same search as the Node form, nested matches included. Only when nothing is found and create
	 * is true is an empty element appended directly under root; any match is cast to Element.
	 */
	public static Element getChildElement(Element root, String tagName, boolean create) {
		Node child = root.getFirstChild();
		while( child!=null ) {
			if( child.getNodeName().equalsIgnoreCase(tagName) || child.getNodeName().endsWith(":"+tagName) ) return (Element) child;
			Node node = getChildElement(child, tagName);
			if( node!=null ) return (Element) node;
			child = child.getNextSibling();
		}
		if( !create ) return null;
		return addXMLElement(root, tagName);
	}
	
	/**
	 * Joins only direct text and CDATA children, ignoring nested elements and comments. Returns
	 * null rather than an empty string when there is no such child, e.g. for <a/> or
	 * <a><b>x</b></a>, but whitespace text between tags counts.
	 */
	public static String getTextContent(Node node) {
		boolean nula = true;
		StringBuilder retorno = new StringBuilder();
		for( int j=0; j<node.getChildNodes().getLength(); j++ ){
			switch( node.getChildNodes().item(j).getNodeType() ){
				case Node.TEXT_NODE :{
					retorno.append(node.getChildNodes().item(j).getNodeValue());
					nula =false;
					break;
				}
				case Node.CDATA_SECTION_NODE :{
					retorno.append(node.getChildNodes().item(j).getNodeValue());
					nula =false;
					break;
				}
				default:{}
			}
		}
		if( nula ){
			return null;
		}else{
			return retorno.toString();
		}
	}

	/**
	 * Checks direct children only and returns the first match; unlike the three-argument form,
	 * node must not be null.
	 */
	public static Node getChildNode(Node node, String tagName) {
		Node child = node.getFirstChild();
		while( child!=null ) {
			if( child.getNodeName().equalsIgnoreCase(tagName) || child.getNodeName().endsWith(":"+tagName) ) return child;
			child = child.getNextSibling();
		}
		return null;
	}

	/**
	 * With deep, it descends into each child before moving on to its next sibling, the same order
	 * as getChildElement.
	 */
	public static Node getChildNode(Node node, String tagName, boolean deep) {
		if( node==null ) return null;
		Node child = node.getFirstChild();
		while( child!=null ) {
			if( child.getNodeName().equalsIgnoreCase(tagName) || child.getNodeName().endsWith(":"+tagName) ) return child;
			if( deep ) {
				Node r = getChildNode(child, tagName, true);
				if( r!=null ) return r;
			}
			child = child.getNextSibling();
		}
		return null;
	}

	public static void setXMLElement(Element node, String tagName, double value, String pattern) {
		setXMLElement(node, tagName, formatValue(value, pattern));
	}

	/**
	 * Truncates to the first limit characters before setting, e.g. 'ABCDEF' with limit 4 stores
	 * 'ABCD'; null passes through unchanged.
	 */
	public static Node setXMLElementBefore(Element node, String tagName, String value, int limit, String[] before) {
		if( value!=null&&value.length()>limit ) value = value.substring(0, limit);
		return setXMLElementBefore(node, tagName, value, before);
	}

	public static Node setXMLElement(Element node, String tagName, String value, int limit) {
		if( value!=null&&value.length()>limit ) value = value.substring(0, limit);
		return setXMLElement(node, tagName, value);
	}
	
	/**
	 * Updates the first direct child with this tag, replacing all its content through
	 * setTextContent, or appends a new one at the end of node, so repeated calls do not duplicate
	 * the tag.
	 */
	public static Node setXMLElement(Element node, String tagName, String value) {
		Node child = getChildNode(node, tagName);
		if( child==null ) {
			return addXMLElement(node, tagName, value);
		}
		child.setTextContent(value);
		return child;
	}

	/**
	 * When the tag is missing, an empty element is first placed by the before list; then the plain
	 * setXMLElement finds that new element and fills it.
	 */
	public static Node setXMLElementBefore(Element node, String tagName, String value, String[] before) {
		Node child = getChildNode(node, tagName);
		if( child==null ) {
			addXMLElement(node, tagName, before);
			return setXMLElement(node, tagName, value);
		}
		child.setTextContent(value);
		return child;
	}
	public static Element addXMLElement(Element parent, Element element) {
		parent.appendChild(element);
		return element;
	}

	public static Element addXMLElement(Element parent, String tagName) {
		Element element = parent.getOwnerDocument().createElement(tagName);
		parent.appendChild(element);
		return element;
	}

	/**
	 * Names in before are tried in array order, and the first one present as a direct child
	 * decides the position: the new element goes right in front of it. With no such child, or an
	 * empty array, it is appended.
	 */
	public static Element addXMLElement(Element parent, String tagName, String[] before) {
		Element element = parent.getOwnerDocument().createElement(tagName);
		Element ref = null;
		for( String name: before ) {
			ref = (Element) getChildNode(parent, name); 
			if( ref!=null ) {
				parent.insertBefore(element, ref);
				return element;
			}
		}
		parent.appendChild(element);
		return element;
	}

	/**
	 * Separators come from the default locale except the decimal one, which is forced to '.', so
	 * 1234.5 with pattern '0.00' gives '1234.50' even where the locale uses a comma. Rounding
	 * follows DecimalFormat's default half-even mode.
	 */
	public static String formatValue(double value, String fmt) {
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
		DecimalFormatSymbols s = new DecimalFormatSymbols();
		s.setDecimalSeparator( '.' );
		df.setDecimalFormatSymbols(s );
		df.applyPattern(fmt);
		return df.format(value);
	}

	/**
	 * Places the new element right after atRef. When atRef is the last child, its next sibling is
	 * null and insertBefore then appends, which puts the element in the same place.
	 */
	public static Element insertXMLElement(Element parent, Element atRef, String tagName) {
		Element element;
		if( atRef==null ) {
			element = addXMLElement(parent, tagName);
		} else {
			element = parent.getOwnerDocument().createElement(tagName);
			parent.insertBefore(element, atRef.getNextSibling());
		}
		return element;
	}

	public static Element addXMLElement(Element parent, String tagName, Date time) {
		return addXMLElement(parent, tagName, time, true);
	}

	/**
	 * time picks a date-time without offset or a date only; both are rendered in the JVM default
	 * time zone.
	 */
	public static Element addXMLElement(Element parent, String tagName, Date value, boolean time) {
		return addXMLElement(parent, tagName, value, time? "yyyy-MM-dd'T'HH:mm:ss": "yyyy-MM-dd");
	}

	/**
	 * A format ending in 'ZZZ:ZZ' is cut to end in 'ZZZ', which prints an offset such as -0300. A
	 * colon is then put before its last two characters, giving -03:00.
	 */
	public static Element addXMLElement(Element parent, String tagName, Date value, String fmt) {
		boolean fixTimeZone = false;
		if( fmt.endsWith("ZZZ:ZZ") ) {
			fmt = fmt.substring(0, fmt.length()-3);
			fixTimeZone = true;
		}
		SimpleDateFormat df = new SimpleDateFormat(fmt);
		String sValue = df.format(value);
		if( fixTimeZone ) {
			sValue = sValue.substring(0, sValue.length()-2) +":"+sValue.substring(sValue.length()-2); // fika +10:00
		}
		return addXMLElement(parent, tagName, sValue);
	}
	
	public static Date strToDate(String str) throws ParseException {
		String fmt;
		// This form accepts any trailing text. The string is cut to at most its first 19 characters and a
		// 'T' separator becomes a space.
		if( str.matches("[0-9]{2}\\/[0-9]{2}\\/[0-9]{4}(\\s|T)[0-9]+\\:[0-9]{2}\\:[0-9]{2}.*") ) { // dd/MM/yyyy' 'HH:mm:ss
			str = str.substring(0, Math.min(19, str.length())).replace("T", " ");
			fmt = "dd/MM/yyyy' 'HH:mm:ss";
		} else if( str.matches("[0-9]{2}/[0-9]{2}/[0-9]{4}") ) { // dd/MM/yyyy
			fmt = "dd/MM/yyyy";
		} else if( str.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") ) { // yyyy-MM-dd
			fmt = "yyyy-MM-dd";
		} else if( str.matches("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}") ) { // yyyy-MM-dd HH:mm:ss
			fmt = "yyyy-MM-dd HH:mm:ss";
		} else if( str.matches("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{1,3}") ) { // yyyy-MM-dd HH:mm:ss.SSS
			fmt = "yyyy-MM-dd HH:mm:ss.SSS";
		} else {
			// Any string not matched above is tried as a date-time with 'T'.
			// SimpleDateFormat.parse reads from the start and throws ParseException when that
			// fails, but ignores trailing text such as an offset.
			fmt = "yyyy-MM-dd'T'HH:mm:ss";
		}
		return new SimpleDateFormat(fmt).parse(str);
	}
	
	public static String formatDate(Date date, String fmt) throws ParseException {
		return new SimpleDateFormat(fmt).format(date);
	}

	public static String dateToStr(Date date) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
	}

	public static Element addXMLElement(Element parent, String tagName, String value, int limit) {
		if( value!=null&&value.length()>limit ) value = value.substring(0, limit);
		return addXMLElement(parent, tagName, value);
	}

	public static Element addXMLElement(Element parent, String tagName, int value) {
		return addXMLElement(parent, tagName, String.valueOf(value));
	}

	/**
	 * Base of the add overloads: it always appends a new element at the end, even when one with
	 * the same tag exists; setXMLElement updates in place instead.
	 */
	public static Element addXMLElement(Element parent, String tagName, String value) {
		Element element = parent.getOwnerDocument().createElement(tagName);
		element.setTextContent(value);
		parent.appendChild(element);
		return element;
	}

	public static Element addXMLElement(Element parent, String tagName, boolean value) {
		// true is written as '1' and false as '2'.
		return addXMLElement(parent, tagName, value? "1": "2");
	}

	public static Element addXMLElement(Element parent, String tagName, double value) {
		// String.valueOf gives Java's own notation, e.g. 1.0E7 for ten million; the fmt overload
		// gives fixed decimals.
		return addXMLElement(parent, tagName, String.valueOf(value));
	}

	public static Element addXMLElement(Element parent, String tagName, double value, String fmt) {
		return addXMLElement(parent, tagName, formatValue(value, fmt));
	}

	/**
	 * Retorna em uma string só os números contidos na str.
	 * 
	 * @param str		Binario com números, letras e símbolos
	 * @return			Somente números.
	 */
	public final static String keepOnlyNumbers( String str ) {
		// Character.isDigit also accepts non-ASCII Unicode digits; e.g. '12.345-6' yields
		// '123456'. str must not be null.
		StringBuffer retorno = new StringBuffer();
		for( int i=0; i<str.length(); i++ ) {
			char c = str.charAt(i);
			if( !Character.isDigit(c) ) continue;
			retorno.append(c);
		}
		return retorno.toString();
	}

	/**
	 * Converte caracteres para TAGs (Ex. < fica &lt;)
	 */
	public static String escapeXMLString(String str) {
		// null becomes an empty string instead of failing.
		if( str==null ) return "";
		return Entities.XML.escape(str);
	}

	/**
	 * Substitui as entidades por char (Ex. &lt fica <)
	 */
	public static String unescapeXMLString(String str) {
		return Entities.XML.unescape(str);
	}
	
	/**
	 * Converte um node XML em uma string
	 */
	public static String xmlToString(Node node) throws TransformerException {
		return xmlToString(node, "US-ASCII");
	}

	/**
	 * Output is indented and has no XML declaration. The encoding, US-ASCII in the one-argument
	 * form, is handed to the serializer, while the text itself is returned as a Java String.
	 */
	public static String xmlToString(Node node, String encoding) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        transformer.transform(new DOMSource(node), result);
        return writer.toString();
	}
	
	public static final String concatLeft(int value, int len, String add) {
		return concatLeft(String.valueOf(value), len, add);
	}
	
	/**
	 * Left-pads value with add until it is len long, e.g. 42, 5, '0' gives '00042'. A longer value
	 * is cut to its first len characters, e.g. '123456' with len 4 gives '1234'. Padding happens
	 * only when add is at most one character long.
	 */
	public static final String concatLeft(String value, int len, String add) {
		StringBuilder retorno = new StringBuilder();
		int n = len-value.length();
		if( n<0 ) {
			retorno.append( value.substring(0, len) );
			return retorno.toString();
		}
		if( add.length()<=1 ) {
			while( n-->0 ) retorno.append(add);
			retorno.append(value);
		}
		return retorno.toString();
	}

}
