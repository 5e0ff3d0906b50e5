/*
 * Static helpers for building and checking XML payloads. They format numbers with a forced '.'
 * decimal separator and compute a modulo-11 check digit. They also left-pad values and map state
 * codes to abbreviations, with "EX"/99 handled locally. Every createXMLElement overload that takes
 * a value converts it to text and ends in the String variant, which appends the new child to the
 * given parent's document. The class also serializes a DOM document and provides null, blank and
 * length checks.
 */
package br.com.dorrenex.api.sefaz.utils;

import br.com.dorrenex.api.utils.L2Exception;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BRUtils {

	/**
	 * Decimals 0 to 4 and 10 select a pattern, and any other count falls back to two places. The
	 * patterns have no grouping, so no thousands separator appears. For example,
	 * formatNumber(3.14159, 3) gives "3.142".
	 */
	public static final String formatNumber(double n, int decimals) {
		String fmtPattern;
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(dfs);

		fmtPattern = "0.00";
		switch (decimals) {
		case 0:
			fmtPattern = "###0";
			break;
		case 1:
			fmtPattern = "###0.0";
			break;
		case 2:
			fmtPattern = "###0.00";
			break;
		case 3:
			fmtPattern = "###0.000";
			break;
		case 4:
			fmtPattern = "###0.0000";
			break;
		case 10:
			fmtPattern = "###0.0000000000";
			break;
		}
		df.applyPattern(fmtPattern);
		return df.format(n);
	}
	
	/**
	 * Weights 4,3,2,9,8,7,6,5 repeat from the left over exactly the first 43 characters. A shorter
	 * string throws StringIndexOutOfBoundsException, and a non-digit throws NumberFormatException.
	 * Example: a sum of 200 leaves remainder 2, so the digit is 9. Remainders 0 and 1 both give 0.
	 */
	public static final int calculaDigitoVerificador(String cnpj42){
		int[] num = new int[]{4,3,2,9,8,7,6,5};
		int soma = 0;
		for(int i = 0; i<43; i++){
			soma += num[i%8] * Integer.parseInt(cnpj42.substring(i,i+1));
		}
		int resto = soma%11;
		if (resto==0||resto==1) return 0;
		else return (11-resto);		
	}

	public static final String concatLeft(String valorOrig, int tamTotalString, String str) {
		StringBuilder sb = new StringBuilder();
		int tam = tamTotalString - valorOrig.length();
		// A value longer than the target is cut to its first tamTotalString characters instead of
		// padded.
		if(tam < 0) {
			sb.append(valorOrig.substring(0 , tamTotalString));
			return sb.toString();
		}
		// A filler longer than one character returns the value unpadded.
		if(str.length() > 1)
			return valorOrig;
	
		// With the filler "0", concatLeft("42", 5, "0") pads 3 times, giving "00042". An empty
		// filler appends nothing, so the value comes back unpadded.
		while(tam-- > 0)
			sb.append(str);
		sb.append(valorOrig);
		return sb.toString();
	}

	public static final String formatDate(Date data, String mascara) {
		return new SimpleDateFormat(mascara).format(data);
	}

	public static final int getUFNumber(String uf) throws L2Exception {
		// "EX" in any letter case becomes 99 before delegating; getUFSigla maps "99" back to "EX",
		// so the two stay symmetric. A null uf throws NullPointerException here.
		if(uf.equalsIgnoreCase("EX"))
			return 99;
		return br.com.dorrenex.api.utils.BRUtils.getUfCod(uf);
	}
	
	public static final String getUFSigla(String cod) throws L2Exception {
		if(cod.equals("99"))
			return "EX";
		return br.com.dorrenex.api.utils.BRUtils.getUfSigla(cod);
	}
	
	public static Element createXMLElement(Element element, String tag, double value, int decimals) {
		return createXMLElement(element, tag, formatNumber(value, decimals));
	}
	
	public static Element createXMLElement(Element element, String tag, Date date) {
		// The default pattern carries no time-zone offset.
		return createXMLElement(element, tag, date, "yyyy-MM-dd'T'HH:mm:ss");
	}
	
	public static Element createXMLElement(Element element, String tag, Date date, String format) {
		return createXMLElement(element, tag, new SimpleDateFormat(format).format(date));
	}

	public static Element createXMLElement(Element element, String tag, int value) {
		return createXMLElement(element, tag, String.valueOf(value));
	}
	
	public static Element createXMLElement(Element element, String tag) {
		Element e = element.getOwnerDocument().createElement(tag);
		element.appendChild(e);
		return e;
	}
	
	/**
	 * A null value still creates and appends an empty element rather than skipping it.
	 */
	public static Element createXMLElement(Element element, String tag, String value) {
		Element e = element.getOwnerDocument().createElement(tag);
		if(value != null)
			e.setTextContent(value);
		element.appendChild(e);
		return e;
	}

	public static Element createXMLElement(Element element, String tag, String value, int maxlen) {
		// Truncation counts chars. A null value throws NullPointerException before reaching the
		// String overload.
		return createXMLElement(element, tag, value.length() > maxlen ? value.substring(0, maxlen) : value);
	}

	public static String XMLDocToString(org.w3c.dom.Document doc) throws TransformerException {
		// The XML declaration is always omitted, and this overload uses US-ASCII without
		// indentation.
		return XMLDocToString(doc, "US-ASCII", false);
	}

	public static String XMLDocToString(org.w3c.dom.Document doc, String encoding, boolean indent) throws TransformerException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		StreamResult streamOutput = new StreamResult(baos);
		Transformer tf = TransformerFactory.newInstance().newTransformer();
		tf.setOutputProperty(OutputKeys.ENCODING, encoding);
		tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		tf.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
		tf.transform(new DOMSource(doc), streamOutput);
		// The bytes are decoded with the encoding argument.
		return new String(baos.toByteArray(), Charset.forName(encoding));
	}

	public static void errorIfNull(Object value, String errorMsg) throws Exception {
		if(value == null)
			throw new Exception(errorMsg);
	}

	public static void errorIfBigger(Object value, int maxlen, String errorMsg) throws Exception {
		if(value == null)
			throw new Exception(errorMsg);
		// The length checked is that of String.valueOf(value), so Integer 12345 with maxlen 4
		// fails.
		if(String.valueOf(value).length() > maxlen)
			throw new Exception(errorMsg);
	}

	/**
	 * Lists and Maps are judged by size; anything else is judged by its trimmed string form. So "
	 * " counts as empty, but an empty Set does not, because its string form is "[]".
	 */
	public static boolean isNullOrEmpty(Object value) {
		if(value == null)
			return true;
		if(value instanceof List) {
			return ((List)value).isEmpty();
		}
		if(value instanceof Map) {
			return ((Map)value).isEmpty();
		}
		return String.valueOf(value).trim().equals("");
	}
		
	public static void setElementValueIfNotNull(Document doc, Element xml, String elementName, String value) {
		// Blank strings are skipped as well as null ones.
		if(isNullOrEmpty(value))
			return;
		XMLUtil.setElementValue(doc, xml, elementName, value);
	}

	public static double convertToDouble(Object value) {
		if(value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		// Non-Number values are parsed from their string form, so null becomes "null" and throws
		// NumberFormatException.
		return Double.parseDouble(String.valueOf(value));
	}
	
}
