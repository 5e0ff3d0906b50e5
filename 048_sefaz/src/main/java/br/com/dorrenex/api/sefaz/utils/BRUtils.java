/*
 * Static helpers used to build NF-e XML and to check its field values. Number, date, padding and
 * digit-filtering helpers produce text values, and the createXMLElement overloads turn those
 * values into child elements. All typed overloads route through the String variant, which owns the
 * DOM work. XMLDocToString serialises the finished document. The validation helpers throw a plain
 * Exception carrying the given message, and isNullOrEmpty is the shared emptiness test behind
 * them.
 */
package br.com.dorrenex.api.sefaz.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BRUtils {
	
	// Retorna um número formatado no padrão
	// americano (separador decimal = "."),
	// com pattern definido pela quantidade de decimais
	public static final String formatNumber(double d, int decimais) {
		
		// The instance comes from the default locale, so the '.' separator is forced here to keep
		// output independent of that locale.
		DecimalFormat nf = (DecimalFormat) NumberFormat.getInstance();
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		nf.setDecimalFormatSymbols(dfs);
		String mask = "0.00";
		// Only 0–4 and 10 decimals have a mask; any other count keeps "0.00". So
		// formatNumber(1.23456, 5) gives "1.23", and formatNumber(1234.5, 2) gives "1234.50" with
		// no grouping separator.
		switch (decimais) {
			case 0:
				mask = "###0";
			break;
			
			case 1:
				mask = "###0.0";
			break;
			
			case 2:
				mask = "###0.00";
			break;
			
			case 3:
				mask = "###0.000";
			break;
			
			case 4:
				mask = "###0.0000";
			break;
			
			case 10:
				mask = "###0.0000000000";
			break;
		}
		
		nf.applyPattern(mask);
		
		return nf.format(d);
	}
	
	public static final int calculaDigitoVerificador(String nfe) {
		int[] pesos = new int[] {
			4, 3, 2, 9, 8, 7, 6, 5
		};
		
		int calculoModulo11 = 0;
		
		// The weights 4,3,2,9,8,7,6,5 repeat over the first 43 characters: i=8 reuses weight 4.
		// Each of those characters must be a digit, or parseInt throws. A string shorter than 43
		// characters fails in substring.
		for (int i = 0; i < 43; i++) {
			int peso = pesos[(i % 8)];
			int chave = Integer.parseInt(nfe.substring(i, i + 1));
			
			calculoModulo11 += peso * chave;
		}
		
		// Remainders 0 and 1 map to digit 0, and any other remainder r maps to 11 − r. Example:
		// '1' followed by 42 zeros sums to 4, 4 % 11 = 4, so the digit is 7.
		int digito = calculoModulo11 % 11;
		
		if ((digito == 0) || (digito == 1)) {
			digito = 0;
		} else {
			digito = 11 - digito;
		}
		
		return digito;
	}
	
	// Retorna uma string formatada como:
	// caracteres define o preenchimento esquerdo:
	// value ="AAA"
	// tamanho = 5
	// caractere = "0"
	// Resultado: "00AAA"
	public static final String concatLeft(String value, int tamanho, String caractere) {
		StringBuilder emptyCaracteres = new StringBuilder();
		
		// A negative count means value is longer than tamanho. It is then cut to its first tamanho
		// characters instead of being padded, so "ABCDEFG" with size 5 gives "ABCDE".
		int loopQtd = tamanho - value.length();
		
		if (loopQtd < 0) {
			emptyCaracteres.append(value.substring(0, tamanho));
			return emptyCaracteres.toString();
		}
		
		// Padding is added only when caractere has at most one character. A longer filler returns
		// value unchanged, and an empty one appends nothing.
		if (caractere.length() <= 1) {
			while (loopQtd-- > 0) {
				emptyCaracteres.append(caractere);
			}
		}
		emptyCaracteres.append(value);
		
		return emptyCaracteres.toString();
	}
	
	// Retorna um objeto Date formatado
	// Pattern segue padrão Java (SimpleDateFormat)
	public static final String formatDate(Date date, String pattern) {
		// A new SimpleDateFormat is built on each call, using the default locale and time zone.
		return new SimpleDateFormat(pattern).format(date);
	}
	
	public static final String keepOnlyNumbers(String s) {
		StringBuffer dOnly = new StringBuffer();
		// Character.isDigit also accepts non-ASCII digits. Example: "12.345-6" becomes "123456".
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isDigit(c)) {
				dOnly.append(c);
			}
		}
		return dOnly.toString();
	}
	
	/**
	 * The sigla is compared without regard to case, so "sp" and "SP" both give 35.
	 */
	public static final int getUFNumber(String uf) {
		if (uf.equalsIgnoreCase("RO")) {
			return 11;
		}
		
		if (uf.equalsIgnoreCase("AC")) {
			return 12;
		}
		
		if (uf.equalsIgnoreCase("AM")) {
			return 13;
		}
		
		if (uf.equalsIgnoreCase("RR")) {
			return 14;
		}
		
		if (uf.equalsIgnoreCase("PA")) {
			return 15;
		}
		
		if (uf.equalsIgnoreCase("AP")) {
			return 16;
		}
		
		if (uf.equalsIgnoreCase("TO")) {
			return 17;
		}
		
		if (uf.equalsIgnoreCase("MA")) {
			return 21;
		}
		
		if (uf.equalsIgnoreCase("PI")) {
			return 22;
		}
		
		if (uf.equalsIgnoreCase("CE")) {
			return 23;
		}
		
		if (uf.equalsIgnoreCase("RN")) {
			return 24;
		}
		
		if (uf.equalsIgnoreCase("PB")) {
			return 25;
		}
		
		if (uf.equalsIgnoreCase("PE")) {
			return 26;
		}
		
		if (uf.equalsIgnoreCase("AL")) {
			return 27;
		}
		
		if (uf.equalsIgnoreCase("SE")) {
			return 28;
		}
		
		if (uf.equalsIgnoreCase("BA")) {
			return 29;
		}
		
		if (uf.equalsIgnoreCase("MG")) {
			return 31;
		}
		
		if (uf.equalsIgnoreCase("ES")) {
			return 32;
		}
		
		if (uf.equalsIgnoreCase("RJ")) {
			return 33;
		}
		
		if (uf.equalsIgnoreCase("SP")) {
			return 35;
		}
		
		if (uf.equalsIgnoreCase("PR")) {
			return 41;
		}
		
		if (uf.equalsIgnoreCase("SC")) {
			return 42;
		}
		
		if (uf.equalsIgnoreCase("RS")) {
			return 43;
		}
		
		if (uf.equalsIgnoreCase("MS")) {
			return 50;
		}
		
		if (uf.equalsIgnoreCase("MT")) {
			return 51;
		}
		
		if (uf.equalsIgnoreCase("GO")) {
			return 52;
		}
		
		if (uf.equalsIgnoreCase("DF")) {
			return 53;
		}
		
		if (uf.equalsIgnoreCase("EX")) {
			return 99;
		}
		
		// Text that is not a known sigla is parsed as a number. "35" therefore passes through as
		// 35, and any other text throws NumberFormatException.
		return Integer.valueOf(uf);
	}
	
	/**
	 * Reverse of getUFNumber for the same pairs. The match is exact, so "035" is not recognised.
	 */
	public static final String getUFSigla(String uf) {
		if (uf.equals("11")) {
			return "RO";
		}
		
		if (uf.equals("12")) {
			return "AC";
		}
		
		if (uf.equals("13")) {
			return "AM";
		}
		
		if (uf.equals("14")) {
			return "RR";
		}
		
		if (uf.equals("15")) {
			return "PA";
		}
		
		if (uf.equals("16")) {
			return "AP";
		}
		
		if (uf.equals("17")) {
			return "TO";
		}
		
		if (uf.equals("21")) {
			return "MA";
		}
		
		if (uf.equals("22")) {
			return "PI";
		}
		
		if (uf.equals("23")) {
			return "CE";
		}
		
		if (uf.equals("24")) {
			return "RN";
		}
		
		if (uf.equals("25")) {
			return "PB";
		}
		
		if (uf.equals("26")) {
			return "PE";
		}
		
		if (uf.equals("27")) {
			return "AL";
		}
		
		if (uf.equals("28")) {
			return "SE";
		}
		
		if (uf.equals("29")) {
			return "BA";
		}
		
		if (uf.equals("31")) {
			return "MG";
		}
		
		if (uf.equals("32")) {
			return "ES";
		}
		
		if (uf.equals("33")) {
			return "RJ";
		}
		
		if (uf.equals("35")) {
			return "SP";
		}
		
		if (uf.equals("41")) {
			return "PR";
		}
		
		if (uf.equals("42")) {
			return "SC";
		}
		
		if (uf.equals("43")) {
			return "RS";
		}
		
		if (uf.equals("50")) {
			return "MS";
		}
		
		if (uf.equals("51")) {
			return "MT";
		}
		
		if (uf.equals("52")) {
			return "GO";
		}
		
		if (uf.equals("53")) {
			return "DF";
		}
		
		if (uf.equals("99")) {
			return "EX";
		}
		
		// An unknown code is returned as given.
		return uf;
	}
	
	public static Element createXMLElement(Element parentNode, String name, double value, int decimais) {
		return createXMLElement(parentNode, name, formatNumber(value, decimais));
	}
	
	public static Element createXMLElement(Element parentNode, String name, Date value) {
		// The default pattern has no time-zone part, and the date is formatted in the default
		// zone.
		return createXMLElement(parentNode, name, value, "yyyy-MM-dd'T'HH:mm:ss");
	}
	
	public static Element createXMLElement(Element parentNode, String name, Date value, String format) {
		return createXMLElement(parentNode, name, new SimpleDateFormat(format).format(value));
	}
	
	public static Element createXMLElement(Element parentNode, String name, int value) {
		return createXMLElement(parentNode, name, String.valueOf(value));
	}
	
	public static Element createXMLElement(Element parentNode, String name) {
		Element newElement = parentNode.getOwnerDocument().createElement(name);
		parentNode.appendChild(newElement);
		
		return newElement;
	}
	
	/**
	 * Every typed overload ends here. The element is created in the parent's document and appended
	 * as its last child. A null value leaves the element with no text instead of failing.
	 */
	public static Element createXMLElement(Element parentNode, String name, String value) {
		Element newElement = parentNode.getOwnerDocument().createElement(name);
		
		if (value != null) {
			newElement.setTextContent(value);
		}
		
		parentNode.appendChild(newElement);
		
		return newElement;
	}
	
	public static Element createXMLElement(Element parentNode, String name, String value, int limit) {
		// Keeps only the first limit characters of the value. The value must not be null, because
		// its length is read first.
		return createXMLElement(parentNode, name, (value.length() > limit) ? value.substring(0, limit) : value);
	}
	
	public static String XMLDocToString(Document doc) throws TransformerException {
		// Defaults to US-ASCII output with no XML declaration.
		return XMLDocToString(doc, "US-ASCII", false);
	}
	
	public static String XMLDocToString(Document doc, String encoding, boolean xmlDecl) throws TransformerException {
		ByteArrayOutputStream writer = new ByteArrayOutputStream();
		
		StreamResult result = new StreamResult(writer);
		
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty("encoding", encoding);
		// Passing xmlDecl=true keeps the declaration, and false omits it.
		transformer.setOutputProperty("omit-xml-declaration", xmlDecl ? "no" : "yes");
		transformer.setOutputProperty("indent", "no");
		
		DOMSource domSource = new DOMSource(doc);
		transformer.transform(domSource, result);
		// The bytes are decoded with the same charset they were written in, so the returned text
		// matches what the transformer wrote.
		return new String(writer.toByteArray(), Charset.forName(encoding));
	}
	
	public static void errorIfNull(Object value, String message) throws Exception {
		if (value == null) {
			throw new Exception(message);
		}
	}
	
	/**
	 * Length is measured on String.valueOf, so numbers count their digits. With limit 14, a
	 * 15-character value throws, and null also throws the same message.
	 */
	public static void errorIfBigger(Object value, int limit, String message) throws Exception {
		if (value == null) {
			throw new Exception(message);
		}
		if (String.valueOf(value).length() > limit) {
			throw new Exception(message);
		}
	}
	
	public static boolean isNullOrEmpty(Object value) {
		if (value == null) {
			return true;
		}
		
		if (value instanceof List) {
			return ((List<?>) value).isEmpty();
		}
		
		if (value instanceof Map) {
			return ((Map<?, ?>) value).isEmpty();
		}
		
		// Other objects count as empty when their text is blank after trim, so "  " is empty while
		// "0" is not.
		return String.valueOf(value).trim().equals("");
	}
	
	public static void setElementValueIfNotNull(Document doc, Element parentNode, String name, String value) {
		// A blank value adds nothing, so callers can pass optional fields without checking them
		// first.
		if (!isNullOrEmpty(value)) {
			XMLUtil.setElementValue(doc, parentNode, name, value);
		}
	}
	
	/**
	 * Converte Object numerico para double
	 *
	 */
	public static double convertToDouble(Object object) {
		if (object instanceof Number) {
			return ((Number) object).doubleValue();
		}
		
		// Non-numbers are parsed from their text. Null becomes "null" and throws
		// NumberFormatException.
		return (Double.parseDouble(String.valueOf(object)));
	}
	
	public static void validarCNPJ(String cnpj) throws Exception {
		errorIfBigger(cnpj, 14, "O CNPJ deve ter no m\u00ef\u00bf\u00bdximo 14 (quatorze) caracteres.\n" + "Valor informado: " + cnpj);
	}
	
	public static void validarCpfCnpj(String cpfCNPJ, boolean allowNull) throws Exception {
		// An empty value passes only when allowNull is true. Values of 11 characters or fewer pass
		// with no further check, and longer ones must fit the 14-character CNPJ limit, so 12
		// characters pass and 15 throw.
		if (isNullOrEmpty(cpfCNPJ)) {
			if (!allowNull) {
				throw new Exception("O CPF ou CNPJ \u00ef\u00bf\u00bd obrigat\u00ef\u00bf\u00bdrio.");
			}
		} else if (cpfCNPJ.length() > 11) {
			validarCNPJ(cpfCNPJ);
		}
	}
}
