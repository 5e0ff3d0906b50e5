/*
 * Static helpers for building and checking fiscal XML: number and date formatting, check-digit and
 * padding arithmetic for keys, two-way mapping between two-letter codes and numeric codes, and DOM
 * element creation and serialization. The createXMLElement overloads turn each value type into
 * text and pass it to one String overload, which appends a new child under the parent's own
 * document. Validation helpers throw a plain Exception carrying the caller's message.
 * isNullOrEmpty is the shared emptiness test used by setElementValueIfNotNull and validarCpfCnpj.
 * No state is kept, and each call builds its own formatter.
 */
package br.com.dorrenex.api.sefaz.utils;

import java.io.ByteArrayOutputStream;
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
	 * Uses '.' as the decimal separator and no grouping, whatever the default locale: 1234.5 with
	 * 2 decimals gives "1234.50", and 7 with 0 gives "7".
	 */
	public static final String formatNumber(double value, int decimais) {
		DecimalFormat nf = (DecimalFormat) NumberFormat.getInstance();
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		nf.setDecimalFormatSymbols(dfs);

		// Counts not listed below (5 to 9, negatives, above 10) fall back to two decimals, so
		// formatNumber(1.23456, 5) yields "1.23".
		String mask = "0.00";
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

		return nf.format(value);
	}

	// Modulo 11 check digit over the first 43 digits of the key
	public static final int calculaDigitoVerificador(String nfe) {
		// Weights repeat 4,3,2,9,8,7,6,5 starting from the leftmost digit. The string needs at
		// least 43 characters, all decimal digits, or substring or parseInt throws.
		int[] pesos = { 4, 3, 2, 9, 8, 7, 6, 5 };
		int somaPonderada = 0;
		for (int i = 0; i < 43; i++) {
			somaPonderada += pesos[i % 8] * Integer.parseInt(nfe.substring(i, i + 1));
		}
		int resto = somaPonderada % 11;
		// Remainders 0 and 1 would give 11 or 10, so both map to 0. For example, a weighted sum of
		// 150 leaves 7 and yields 4.
		if ((resto == 0) || (resto == 1)) {
			return 0;
		}
		return 11 - resto;
	}

	/**
	 * Left-pads value with caractere up to tamanho, so ("42", 5, "0") gives "00042". Longer values
	 * are cut to their first tamanho characters, so ("123456", 4, "0") gives "1234".
	 */
	public static final String concatLeft(String value, int tamanho, String caractere) {
		StringBuilder emptyCaracteres = new StringBuilder();
		int loopQtd = tamanho - value.length();
		if (loopQtd < 0) {
			emptyCaracteres.append(value.substring(0, tamanho));
			return emptyCaracteres.toString();
		} else if (caractere.length() <= 1) {
			while (loopQtd-- > 0) {
				emptyCaracteres.append(caractere);
			}
		}
		emptyCaracteres.append(value);
		return emptyCaracteres.toString();
	}

	/**
	 * Builds a new SimpleDateFormat on each call, using the default locale and time zone. An
	 * invalid mask throws IllegalArgumentException.
	 */
	public static final String formatDate(Date value, String mask) {
		return new SimpleDateFormat(mask).format(value);
	}

	/**
	 * Keeps every character for which Character.isDigit is true, which includes non-ASCII Unicode
	 * digits. For example, "12.345-6" becomes "123456".
	 */
	public static final String keepOnlyNumbers(String s) {
		StringBuffer dOnly = new StringBuffer();
		char c;

		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);

			if (Character.isDigit(c))
				dOnly.append(c);
		}

		return dOnly.toString();
	}

	/**
	 * Matches the two-letter code case-insensitively. Input that matches none is parsed as an
	 * integer, so "35" returns 35 and any other text throws NumberFormatException.
	 */
	public static final int getUFNumber(String uf) {
		if (uf.equalsIgnoreCase("RO"))
			return 11;
		if (uf.equalsIgnoreCase("AC"))
			return 12;
		if (uf.equalsIgnoreCase("AM"))
			return 13;
		if (uf.equalsIgnoreCase("RR"))
			return 14;
		if (uf.equalsIgnoreCase("PA"))
			return 15;
		if (uf.equalsIgnoreCase("AP"))
			return 16;
		if (uf.equalsIgnoreCase("TO"))
			return 17;
		if (uf.equalsIgnoreCase("MA"))
			return 21;
		if (uf.equalsIgnoreCase("PI"))
			return 22;
		if (uf.equalsIgnoreCase("CE"))
			return 23;
		if (uf.equalsIgnoreCase("RN"))
			return 24;
		if (uf.equalsIgnoreCase("PB"))
			return 25;
		if (uf.equalsIgnoreCase("PE"))
			return 26;
		if (uf.equalsIgnoreCase("AL"))
			return 27;
		if (uf.equalsIgnoreCase("SE"))
			return 28;
		if (uf.equalsIgnoreCase("BA"))
			return 29;
		if (uf.equalsIgnoreCase("MG"))
			return 31;
		if (uf.equalsIgnoreCase("ES"))
			return 32;
		if (uf.equalsIgnoreCase("RJ"))
			return 33;
		if (uf.equalsIgnoreCase("SP"))
			return 35;
		if (uf.equalsIgnoreCase("PR"))
			return 41;
		if (uf.equalsIgnoreCase("SC"))
			return 42;
		if (uf.equalsIgnoreCase("RS"))
			return 43;
		if (uf.equalsIgnoreCase("MS"))
			return 50;
		if (uf.equalsIgnoreCase("MT"))
			return 51;
		if (uf.equalsIgnoreCase("GO"))
			return 52;
		if (uf.equalsIgnoreCase("DF"))
			return 53;
		if (uf.equalsIgnoreCase("EX")) {
			return 99;
		}
		return Integer.valueOf(uf);
	}

	/**
	 * Reverses getUFNumber by matching the numeric text exactly. Unrecognised input, including
	 * text with spaces or extra zeros, is returned unchanged.
	 */
	public static final String getUFSigla(String uf) {
		if (uf.equals("11"))
			return "RO";
		if (uf.equals("12"))
			return "AC";
		if (uf.equals("13"))
			return "AM";
		if (uf.equals("14"))
			return "RR";
		if (uf.equals("15"))
			return "PA";
		if (uf.equals("16"))
			return "AP";
		if (uf.equals("17"))
			return "TO";
		if (uf.equals("21"))
			return "MA";
		if (uf.equals("22"))
			return "PI";
		if (uf.equals("23"))
			return "CE";
		if (uf.equals("24"))
			return "RN";
		if (uf.equals("25"))
			return "PB";
		if (uf.equals("26"))
			return "PE";
		if (uf.equals("27"))
			return "AL";
		if (uf.equals("28"))
			return "SE";
		if (uf.equals("29"))
			return "BA";
		if (uf.equals("31"))
			return "MG";
		if (uf.equals("32"))
			return "ES";
		if (uf.equals("33"))
			return "RJ";
		if (uf.equals("35"))
			return "SP";
		if (uf.equals("41"))
			return "PR";
		if (uf.equals("42"))
			return "SC";
		if (uf.equals("43"))
			return "RS";
		if (uf.equals("50"))
			return "MS";
		if (uf.equals("51"))
			return "MT";
		if (uf.equals("52"))
			return "GO";
		if (uf.equals("53"))
			return "DF";
		if (uf.equals("99"))
			return "EX";
		return uf;
	}

	public static Element createXMLElement(Element parentNode, String name, double value, int decimais) {
		return createXMLElement(parentNode, name, formatNumber(value, decimais));
	}

	public static Element createXMLElement(Element parentNode, String name, Date value) {
		// The default pattern has no zone designator, so the time is written in the JVM's default
		// zone with no offset.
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
	 * Every other overload ends here. A null value yields an empty element, which is still
	 * appended to the parent.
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
		// Truncates to the first limit characters. value must not be null, because its length is
		// read before the delegate's null check.
		return createXMLElement(parentNode, name, (value.length() > limit) ? value.substring(0, limit) : value);
	}

	public static String XMLDocToString(Document doc) throws TransformerException {
		// Defaults to US-ASCII, with the XML declaration omitted and no indentation.
		return XMLDocToString(doc, "US-ASCII", false);
	}

	public static String XMLDocToString(Document doc, String encoding, boolean xmlDecl) throws TransformerException {
		ByteArrayOutputStream writer = new ByteArrayOutputStream();
		StreamResult result = new StreamResult(writer);

		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, xmlDecl ? "no" : "yes");
		transformer.setOutputProperty(OutputKeys.INDENT, "no");
		DOMSource domSource = new DOMSource(doc);
		transformer.transform(domSource, result);
		// Decodes the bytes with the same charset they were written in, so the text round-trips
		// for the requested encoding.
		return new String(writer.toByteArray(), java.nio.charset.Charset.forName(encoding));
	}

	public static void errorIfNull(Object value, String message) throws Exception {
		if (value == null) {
			throw new Exception(message);
		}
	}

	/**
	 * A null value fails the same way as an over-long one. Length is measured on String.valueOf,
	 * so the number 123456 checked against limit 5 fails.
	 */
	public static void errorIfBigger(Object value, int limit, String message) throws Exception {
		if (value == null) {
			throw new Exception(message);
		}
		if (String.valueOf(value).length() > limit) {
			throw new Exception(message);
		}
	}

	/**
	 * Objects other than lists and maps count as empty when their String.valueOf text is blank
	 * after trim, so "   " is empty. Lists and maps are checked only for having no entries.
	 */
	public static boolean isNullOrEmpty(Object value) {
		if (value == null) {
			return true;
		} else if (value instanceof List) {
			return ((List<?>) value).isEmpty();
		} else if (value instanceof Map) {
			return ((Map<?, ?>) value).isEmpty();
		} else {
			return String.valueOf(value).trim().equals("");
		}
	}

	public static void setElementValueIfNotNull(Document doc, Element parentNode, String name, String value) {
		if (!isNullOrEmpty(value)) {
			XMLUtil.setElementValue(doc, parentNode, name, value);
		}
	}

	/**
	 * Values that are not Numbers are parsed from their text form, so null becomes "null" and
	 * throws NumberFormatException.
	 */
	public static double convertToDouble(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		} else {
			return Double.parseDouble(String.valueOf(value));
		}
	}

	public static void validarCNPJ(String cnpj) throws Exception {
		// Passes any non-null value of at most 14 characters, and throws with the value appended
		// to the message otherwise.
		errorIfBigger(cnpj, 14, "O CNPJ deve ter no máximo 14 (quatorze) caracteres." + "\nValor informado: " + cnpj);
	}

	/**
	 * Values of 11 characters or fewer pass without further checks. Longer ones must fit the
	 * 14-character limit, so a 15-character value throws. Blank input throws only when allowNull
	 * is false.
	 */
	public static void validarCpfCnpj(String cpfCNPJ, boolean allowNull) throws Exception {
		if (isNullOrEmpty(cpfCNPJ)) {
			if (!allowNull) {
				throw new Exception("O número do CPF ou CNPJ é obrigatório.");
			}
		} else if (cpfCNPJ.length() > 11) {
			validarCNPJ(cpfCNPJ);
		}
	}

}
