/*
 * Static helpers for eSocial XML. They turn numbers and dates into text, pad or cut text to a
 * size, and append the results as child elements of a DOM node; XMLDocToString then serializes the
 * document. Every typed createXMLElement overload ends in the String overload, so null text is
 * handled the same way for all values. The class also computes a check digit, maps UF codes with
 * an extra EX/99 pair ahead of the shared utils class, and runs presence and length checks that
 * throw plain Exceptions.
 */
package br.com.dorrenex.api.esocial;

import br.com.dorrenex.api.utils.L2Exception;

import java.io.ByteArrayOutputStream;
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
	public static final String formatNumber(double dV, int nCasas) {
		@SuppressWarnings("RedundantStringConstructorCall")
		String sMascara = new String("0.00");
		// The decimal separator is forced to '.', so output does not follow the default locale.
		// The patterns have no comma, so no grouping is written: 1234.5 with nCasas 2 gives
		// "1234.50".
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(dfs);
		// Counts not listed (5 to 9, negatives, above 10) keep the initial "0.00" mask and format
		// with two places.
		switch ( nCasas ) {
			case 0:
				sMascara = "###0";
				break;
			case 1:
				sMascara = "###0.0";
				break;
			case 2:
				sMascara = "###0.00";
				break;
			case 3:
				sMascara = "###0.000";
				break;
			case 4:
				sMascara = "###0.0000";
				break;
      case 10:
        sMascara = "###0.0000000000";
        break;
		}
		df.applyPattern(sMascara);
		return df.format(dV);
	}

	/**
	 * Reads the digits at positions 0 to 42, so sChave needs at least 43 decimal digits or
	 * substring/parseInt throw. Weights cycle through the array, so position 8 gets weight 4
	 * again. Example: a total of 105 leaves remainder 6, giving digit 5.
	 */
	public static final int calculaDigitoVerificador(String sChave) {
		int[] pesos = { 4, 3, 2, 9, 8, 7, 6, 5 };
		int nTotal = 0;
		// Multiplica cada posição pelo peso...
		for ( int p = 0; p < 43; p++ ) {
			// Pega o resto da divisão do número para encontrar o peso correto...
			int peso = p % 8;
			nTotal += (pesos[peso] * Integer.parseInt(sChave.substring(p, (p + 1))));
		}

		int nResto = nTotal % 11;
		// Se o resto da divisão for 0 ou 1, o dígito será 0, senão o dígito será 11 - o resto da divisão.
		return ((nResto != 0) && (nResto != 1)) ? 11 - nResto : 0;
	}

	/**
	 * Left-pads sValor with sPrefixo up to nTamanho characters, or keeps only its first nTamanho
	 * characters when it is longer. ("42", 5, "0") gives "00042"; ("123456", 4, "0") gives "1234";
	 * a value already nTamanho long comes back unchanged.
	 */
	public static final String concatLeft(String sValor, int nTamanho, String sPrefixo) {
		StringBuilder ret = new StringBuilder();
		int nAdd = (nTamanho - sValor.length());
		if ( nAdd < 0 ) {
			// Final do String (Substring)
			ret.append(sValor.substring(0, nTamanho));
			return ret.toString();
		}
		// Prefixo com mais de um caractere resulta em texto vazio
		if (sPrefixo.length() <= 1) {
			while ( nAdd-- > 0 )
				ret.append(sPrefixo);
			ret.append(sValor);
		}
		return ret.toString();
	}

	/**
	 * A new formatter on each call means no SimpleDateFormat instance is shared between threads.
	 */
	public static final String formatDate(Date dtData, String sFormatacao) {
		return new SimpleDateFormat(sFormatacao).format(dtData);
	}

	/**
	 * "EX" in any case maps to 99 before the shared lookup, which handles every other value and
	 * may throw L2Exception.
	 */
	public static final int getUFNumber(String sUF) throws L2Exception {
		if (sUF.equalsIgnoreCase("EX"))
			return 99;
		return br.com.dorrenex.api.utils.BRUtils.getUfCod(sUF);
	}

	/**
	 * Inverse of getUFNumber, but the match is exact, so "099" goes to the shared lookup.
	 */
	public static final String getUFSigla(String sCod) throws L2Exception {		
		if (sCod.equals("99")) 
      return "EX";					
		return br.com.dorrenex.api.utils.BRUtils.getUfSigla(sCod);
	}

	public static Element createXMLElement(Element elPai, String sName, double dValue, int nCasas) {
		return createXMLElement(elPai, sName, formatNumber(dValue, nCasas));
	}

	public static Element createXMLElement(Element elPai, String sName, Date dtDate) {
		return createXMLElement(elPai, sName, dtDate, "yyyy-MM-dd'T'HH:mm:ss");
	}

	public static Element createXMLElement(Element elPai, String sName, Date dtDate, String sMascara) {
		return createXMLElement(elPai, sName, new SimpleDateFormat(sMascara).format(dtDate));
	}

	public static Element createXMLElement(Element elPai, String sName, int nValue) {
		return createXMLElement(elPai, sName, String.valueOf(nValue));
	}

	public static Element createXMLElement(Element elPai, String sName) {
		Element el = elPai.getOwnerDocument().createElement(sName);
		elPai.appendChild(el);
		return el;
	}

	/**
	 * A null sValue still creates and appends the element, just with no text.
	 */
	public static Element createXMLElement(Element elPai, String sName, String sValue) {
		Element el = elPai.getOwnerDocument().createElement(sName);
		if (sValue != null)
			el.setTextContent(sValue);
		elPai.appendChild(el);
		return el;
	}

	/**
	 * sValue must not be null because its length is read; text of 7 characters with a limit of 5
	 * keeps the first 5.
	 */
	public static Element createXMLElement(Element elPai, String sName, String sValue, int nMaxSize) {
		sValue = (sValue.length() > nMaxSize) ? sValue.substring(0, nMaxSize) : sValue;
		return createXMLElement(elPai, sName, sValue);
	}

	public static String XMLDocToString(Document doc) throws TransformerException {
		return XMLDocToString(doc, "US-ASCII", false);
	}

	public static String XMLDocToString(Document doc, String sEncode, boolean isIdent) throws TransformerException {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		StreamResult result = new StreamResult(bOut);
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// The bytes are decoded with the same sEncode, so the name must be accepted by both the
		// transformer and Charset.forName. With the declaration omitted, the string starts at the
		// root element.
		transformer.setOutputProperty("encoding", sEncode);
		transformer.setOutputProperty("omit-xml-declaration", "yes");
		transformer.setOutputProperty("indent", isIdent ? "yes" : "no");
		transformer.transform(new DOMSource(doc), result);
		return new String(bOut.toByteArray(), java.nio.charset.Charset.forName(sEncode));
	}

	public static void errorIfNull(Object oValue, String sMsg) throws Exception {
		if ( oValue == null )
			throw new Exception(sMsg);
	}

	/**
	 * Length is measured on String.valueOf, so the number 12345 with nSize 4 throws; null throws
	 * with the same message.
	 */
	public static void errorIfBigger(Object oValue, int nSize, String sMsg) throws Exception {
		if ( oValue == null )
			throw new Exception(sMsg);
		if ( String.valueOf(oValue).length() > nSize )
			throw new Exception(sMsg);    
	}


	/**
	 * Lists and maps are empty by size; any other object is empty when its text form is blank, so
	 * "  " counts as empty but the number 0 does not.
	 */
	public static boolean isNullOrEmpty(Object obj) {
		if (obj == null) return true;
		if (obj instanceof List<?>)
			return (((List<?>)obj).isEmpty());
		if (obj instanceof Map<?,?>)
			return (((Map<?,?>)obj).isEmpty());
		return (String.valueOf(obj).trim().equals(""));
	}
	//###############################################################################
	/*
		Gera um elemento que depende de um objeto existir...
	 */
	public static void setElementValueIfNotNull(Document doc, Element elRoot, String tagName, String nodeValue) {
		// A blank value writes no tag at all, so optional tags never appear empty.
		if (isNullOrEmpty(nodeValue)) 
      return;
		XmlUtils.setElementValue(doc, elRoot, tagName, nodeValue);
	}

	/**
	 * Non-number objects are parsed from their text, so "1.5" gives 1.5, while null becomes "null"
	 * and throws NumberFormatException.
	 */
	public static double convertToDouble(Object obj) {
		if (obj instanceof Number)
			return ((Number)obj).doubleValue();
		return Double.parseDouble(String.valueOf(obj));
	}

	public static void validarCNPJ(String sCNPJ) throws Exception {
      errorIfBigger(sCNPJ, 14, "O CNPJ deve ter no máximo 14 (quatorze) caracteres.\nValor informado: " + sCNPJ);
	}
  //########################################################################
  /* 
    Valida o CPF ou CNPJ da empresa...
  */  
  public static void validarCpfCnpj(String sValidar, boolean isTerc) throws Exception {
    // An empty value is an error only when isTerc is false. Values up to 11 characters pass
    // without a check; longer ones get the 14-character CNPJ limit.
    if (isNullOrEmpty(sValidar)) {
      if (!isTerc) throw new Exception("O número do CPF ou CNPJ é obrigatório.");      
    } else {
      if (sValidar.length() > 11) validarCNPJ(sValidar);
    }
  }
  
}
