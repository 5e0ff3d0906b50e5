/*
 * Static helpers for building NFS-e XML: they format numbers with a '.' decimal separator, pad
 * strings on the left, compute the key check digit, map between state codes and abbreviations, and
 * append DOM elements. Each createXMLElement overload turns its value into text and passes it to
 * the String overload. That overload creates the node in the parent's owner document and appends
 * it as the last child. XMLDocToString serializes a finished document, and validarCpfCnpj checks
 * its input through isNullOrEmpty and errorIfBigger.
 */
package br.com.dorrenex.api.nfsenacional;

import br.com.dorrenex.api.utils.L2Exception;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BRUtils {

	/**
	 * Starts from the default-locale format and swaps only the decimal separator. For example,
	 * formatNumber(1234.5, 3) applies "###0.000" and gives "1234.500".
	 */
	public static final String formatNumber(double value_d, int decimal) {

		DecimalFormat dformat = (DecimalFormat) NumberFormat.getInstance();
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		dformat.setDecimalFormatSymbols(dfs);

		// Used for any decimal count not listed below, such as 5 or -1.
		String padrao = "0.00";
		switch (decimal) {
		case 0:
			padrao = "###0";
			break;
		case 1:
			padrao = "###0.0";
			break;
		case 2:
			padrao = "###0.00";
			break;
		case 3:
			padrao = "###0.000";
			break;
		case 4:
			padrao = "###0.0000";
			break;
		case 10:
			padrao = "###0.0000000000";
			break;
		}

		dformat.applyPattern(padrao);

		return dformat.format(value_d);
	}

	/**
	 * Calcula o dígito verificador (módulo 11) da chave de acesso
	 */
	public static final int calculaDigitoVerificador(String chave) {
		// The weights repeat every 8 positions over the first 43 characters. Character 0 gets 4,
		// character 7 gets 5 and character 8 gets 4 again. chave must have at least 43
		// characters, all digits, or substring or parseInt throws.
		int peso[] = { 4, 3, 2, 9, 8, 7, 6, 5 };
		int somatoria = 0;

		for (int i = 0; i < 43; i++)
			somatoria += peso[i % 8] * Integer.parseInt(chave.substring(i, i + 1));

		// Example: a sum of 105 leaves 6, so the digit is 11 - 6 = 5.
		int resto = somatoria % 11;

		// A remainder of 0 or 1 would give 11 or 10, which are not single digits, so the digit is
		// 0.
		if ((resto == 0) || (resto == 1))
			return 0;

		return 11 - resto;
	}

	public static final String concatLeft(String str, int length, String concat) {
		StringBuilder sb = new StringBuilder();

		// When str is longer than length, diff is negative and str is cut, so concatLeft("123456",
		// 4, "0") gives "1234".
		int diff = length - str.length();

		if (diff < 0) {
			// Se passou no tamanho para, trunca e retorna
			sb.append(str.substring(0, length));
			return sb.toString();
		}

		// A one-character concat pads on the left, so concatLeft("42", 5, "0") gives "00042". An
		// empty concat returns str unchanged.
		if (concat.length() <= 1) {
			// Se o caracter de concatenação for válido
			while (diff-- > 0)
				sb.append(concat);

			sb.append(str);
		}

		return sb.toString();
	}

	public static final String formatDate(java.util.Date date, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(date);
	}

	public static final int getUFNumber(String uf) throws L2Exception {
		// "EX" matches in any case and maps to 99. Any other value goes to the shared utility.
		if (uf.equalsIgnoreCase("EX"))
			return 99;

		return br.com.dorrenex.api.utils.BRUtils.getUfCod(uf);
	}

	public static final String getUFSigla(String uf) throws L2Exception {
		// Only the exact text "99" maps to "EX".
		if (uf.equals("99"))
			return "EX";

		return br.com.dorrenex.api.utils.BRUtils.getUfSigla(uf);
	}

	public static Element createXMLElement(Element paiElemento, String nome, double valor, int decimal) {
		return createXMLElement(paiElemento, nome, formatNumber(valor, decimal));
	}

	public static Element createXMLElement(Element paiElemento, String nome, Date data) {
		// The pattern has no zone offset, so the JVM default zone is used.
		return createXMLElement(paiElemento, nome, data, "yyyy-MM-dd'T'HH:mm:ss");
	}

	public static Element createXMLElement(Element paiElemento, String nome, Date data, String format) {
		return createXMLElement(paiElemento, nome, new SimpleDateFormat(format).format(data));
	}

	public static Element createXMLElement(Element paiElemento, String nome, int valor) {
		return createXMLElement(paiElemento, nome, String.valueOf(valor));
	}

	public static Element createXMLElement(Element paiElemento, String nome) {
		Element ele = paiElemento.getOwnerDocument().createElement(nome);
		paiElemento.appendChild(ele);
		return ele;
	}

	public static Element createXMLElement(Element paiElemento, String nome, String conteudo) {
		Element ele = paiElemento.getOwnerDocument().createElement(nome);
		// With null content the element is still created and appended, just empty.
		if (conteudo != null)
			ele.setTextContent(conteudo);
		paiElemento.appendChild(ele);
		return ele;
	}

	public static Element createXMLElement(Element paiElemento, String nome, String conteudo, int maxLength) {
		// conteudo must not be null, because its length is read first.
		return createXMLElement(paiElemento, nome, conteudo.length() > maxLength ? conteudo.substring(0, maxLength) : conteudo);
	}

	public static String XMLDocToString(Document xmlDoc) throws TransformerException {
		// Without an encoding argument, output uses US-ASCII with no indentation.
		return XMLDocToString(xmlDoc, "US-ASCII", false);
	}

	public static String XMLDocToString(Document xmlDoc, String encoding, boolean identar) throws TransformerException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		StreamResult result = new StreamResult(baos);
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty("encoding", encoding);
		transformer.setOutputProperty("omit-xml-declaration", "yes");
		transformer.setOutputProperty("indent", identar ? "yes" : "no");
		transformer.transform(new DOMSource(xmlDoc), result);
		// Decodes with the same charset that was used to serialize, so the bytes turn back into
		// the same text.
		return new String(baos.toByteArray(), java.nio.charset.Charset.forName(encoding));
	}

	public static void errorIfNull(Object o, String msg) throws Exception {
		if (o == null)
			throw new Exception(msg);
	}

	public static void errorIfBigger(Object o, int size, String msg) throws Exception {
		if (o == null)
			throw new Exception(msg);

		// The limit applies to the String.valueOf form, so a number is measured by its digits.
		if (String.valueOf(o).length() > size)
			throw new Exception(msg);
	}

	public static boolean isNullOrEmpty(Object o) {
		if (o == null)
			return true;

		if (o instanceof java.util.List<?>)
			return ((java.util.List<?>) o).isEmpty();

		if (o instanceof java.util.Map<?, ?>)
			return ((java.util.Map<?, ?>) o).isEmpty();

		// Anything that is not a List or Map counts as empty when its trimmed text is blank. For
		// example, "  " gives true and 0 gives false.
		return String.valueOf(o).trim().equals("");
	}

	public static double convertToDouble(Object o) {
		if (o instanceof Number)
			return ((Number) o).doubleValue();

		// A value that is not a Number, null included, must parse as a double or a
		// NumberFormatException is thrown.
		return Double.parseDouble(String.valueOf(o));
	}

	public static void validarCNPJ(String cnpj) throws Exception {
		// Only the length is checked, at most 14 characters.
		errorIfBigger(cnpj, 14, "O CNPJ deve ter no m\ufffdximo 14 (quatorze) caracteres.\nValor informado: " + cnpj);
	}

	public static void validarCpfCnpj(String cpfCnpj, boolean checkObg) throws Exception {
		// Valida o número do CPF e CNPJ
		// Deve informar o CPF ou CNPJ
		if (isNullOrEmpty(cpfCnpj)) {
			if (checkObg)
				throw new Exception("O n\ufffdmero do CPF ou CNPJ \ufffd obrigat\ufffdrio.");
			// If checkObg is false, an empty value passes without any check.
			return;
		}

		// Os 11 primeiros são para o CPF.
		if (cpfCnpj.length() > 11) {
			// A value of 11 characters or fewer is treated as a CPF and is not checked further.
			validarCNPJ(cpfCnpj);
		}
	}

}
