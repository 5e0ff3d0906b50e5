/*
 * Builds NF-e XML documents and batches of them. criarNFe checks the emitter and numbering inputs,
 * computes the access key and its check digit, and records the ide and emit fields as pending
 * tag-path/value pairs instead of writing DOM nodes at once. Per-tag settings (mask, version
 * range, default, index) come from an XML settings file, read once, and are cached per version.
 * criarLote builds an enviNFe root and appends each note; a builder note goes through addTo, which
 * inserts defaults, orders the pairs, formats each value by its mask and only then creates the
 * elements. criarNFe registers each builder under its toString id so that getXMLBuilder can find
 * it later by that string.
 */
package br.com.dorrenex.api.sefaz.xml;

import br.com.dorrenex.api.httpcmd.RecoverableObject;
import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.sefaz.ServersXML;
import br.com.dorrenex.api.sefaz.utils.BRUtils;
import br.com.dorrenex.api.sefaz.utils.Utils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Each instance owns one DOM document plus a list of pending values. For a note builder the values
 * reach the DOM only inside addTo, so until then the document holds just the root and infNFe.
 */
public class NFeXMLBuilder implements Serializable, XMLBuilderIntf, RecoverableObject {
	private static final long serialVersionUID = 6188252452231648960L;
	/**
	 * The name is looked up first beside the code location of ServersXML and then as a class-path
	 * resource next to this class.
	 */
	private static final String XML_SETTINGS_FILE = "l2s-nfe-xml-config.xml";
	/**
	 * Parsed once by the static block. If both loads fail it is null, and the static block then
	 * throws a NullPointerException, so the class cannot initialize.
	 */
	private static Document XML_SETTINGS;
	// Mapa 1: versao=mapa
	// Mapa 2: tag=mapa tag1
	// Mapa 2: tag item1=valor
	// Mapa 2: tag item2=valor
	// Mapa 2: ...
	// Mapa 1: versao=mapa
	// Mapa 2: tag=mapa tag2
	private static Map<String, Map<String, Map<String, String>>> _XML_TAGS = new TreeMap<>();
	/**
	 * Tag names in the document order of the settings file. A name's position in this list is the
	 * output order that addTo uses; indexOf returns the first position when a name repeats.
	 */
	private static ArrayList<String> XML_TAGS_SORTED;

	/**
	 * Only criarNFe adds entries, keyed by "[XMLBUILDER:n]", and nothing in this class removes
	 * them.
	 */
	protected static Map<String, NFeXMLBuilder> _xmlBuilders = new TreeMap<>();
	/**
	 * The static block runs after this initializer, so DEBUG is still false there and the print
	 * inside that loop never fires.
	 */
	public static boolean DEBUG = false;

	static {
		XML_SETTINGS = loadXMlSettings();
		NodeList tags = XML_SETTINGS.getDocumentElement().getElementsByTagName("tag");
		XML_TAGS_SORTED = new ArrayList<>(tags.getLength());
		for (int i = 0; i < tags.getLength(); i++) {
			if (tags.item(i).hasAttributes()) {
				Node tagName = tags.item(i).getAttributes().getNamedItem("name");
				if (tagName != null && tagName.getNodeValue() != null) {
					final String tagNameStr = tagName.getNodeValue();
					XML_TAGS_SORTED.add(tagNameStr);
					if (DEBUG) System.out.println(i + ": " + tagNameStr);
				}
			}
		}
	}

	/**
	 * Lazily builds and caches the per-tag settings for one version. The content read is the same
	 * for every version, but each version gets its own maps, so the "IGNORE" marks that criarNFe
	 * writes stay per version. A later tag with the same name overwrites an earlier one.
	 */
	private static Map<String, Map<String, String>> getTags(String versao) {
		Map<String, Map<String, String>> tagsXml = _XML_TAGS.get(versao);
		if (tagsXml != null) return tagsXml;
		
		NodeList tags = XML_SETTINGS.getDocumentElement().getElementsByTagName("tag");
		tagsXml = new TreeMap<>();
		
		
		for (int i = 0; i < tags.getLength(); i++) {
			if (tags.item(i).hasAttributes()) {
				Node tagName = tags.item(i).getAttributes().getNamedItem("name");
				if (tagName != null && tagName.getNodeValue() != null) {
					final String tagNameStr = tagName.getNodeValue();
					
					Map<String, String> item = new TreeMap<>();
					Node node = tags.item(i);
					item.put("maxVersion", getAttValue(node, "maxVersion"));
					item.put("minVersion", getAttValue(node, "minVersion"));
					item.put("mask", getAttValue(node, "mask"));
					
					String defValue = getAttValue(node, "default");
					if (defValue != null) item.put("default", defValue);
					
					// This is the position among all tag elements, including unnamed ones that
					// were skipped, so it can differ from the tag's position in XML_TAGS_SORTED.
					item.put("index", String.valueOf(i));
					tagsXml.put(tagNameStr, item);
				}
			}
		}
		// The cached maps are mutable and shared: masks changed to "IGNORE" here stay for every
		// later builder of this version.
		_XML_TAGS.put(versao, tagsXml);
		return tagsXml;
	}

	// Acesso ao cache de tags para o comparador de tags
	static Map<String, Map<String, Map<String, String>>> getXmlTagsMap() {
		// Returns the live cache itself, whose top-level keys are version strings.
		return _XML_TAGS;
	}


	/**
	 * The key digits are cUF, yyMM of dhEmi, the CNPJ digits, the model, the series padded to 3,
	 * nNF padded to 9, tpEmis and cNF padded to 8, followed by the check digit and prefixed with
	 * "NFe". Length limits are checked before padding; digit-only checks happen while the key is
	 * built.
	 */
	public static NFeXMLBuilder criarNFe(SEFAZConector conector, Date dhEmi, String mod, String serie, String nNF, int tpEmis, String cNF,
			String versao) throws ParserConfigurationException, L2Exception {
		String CNPJ, xNome;
		try {
			// If the connector has no CPF/CNPJ, the certificate is asked with true before it is
			// read again. Any exception here leaves CNPJ empty, which the next check rejects.
			if (conector.getCPFCNPJ() == null) {
				conector.getCert().getCPFCNPJ(true);
			}
			CNPJ = conector.getCPFCNPJ();
			xNome = conector.getNome();
		} catch (Exception e) {
			e.printStackTrace();
			CNPJ = "";
			xNome = "";
		}

		if (StrUtils.isNullOrEmpty(CNPJ))
			throw new L2Exception("ERRO: CNPJ não informado. O CNPJ deve estar presente no certificado digital ou ser informado explicitamente.");

		if (StrUtils.isNullOrEmpty(mod)) throw new L2Exception("ERRO: O modelo do documento deve ser informado (55 = NF-e e 65 = NFC-e).");
		if (StrUtils.isNullOrEmpty(serie)) throw new L2Exception("ERRO: A série do documento deve ser informada.");

		if (StrUtils.isNullOrEmpty(nNF) || nNF.length() > 9)
			throw new L2Exception("ERRO: O número da NF (nNF) deve ser informado com até 9 digitos.");
		if (StrUtils.isNullOrEmpty(cNF) || cNF.length() > 8)
			throw new L2Exception("ERRO: O código da NF (cNF) deve ser informado com até 8 digitos.");
		if (tpEmis < 1) throw new L2Exception("ERRO: O tipo de emissão deve ser maior que ZERO (tpEmis).");

		int cUF = conector.getCodUF();
		// Example: "123" becomes "00000123", the same padded value used in the key and in ide/cNF.
		cNF = concatLeft(checkNumbersOnly(cNF, "cNF"), 8, "0");

		NFeXMLBuilder xmlBuilder = new NFeXMLBuilder(null, "NFe", versao);
		final String aammEmissao = formatarValor(dhEmi, "AAMM");
		StringBuilder chNfe = new StringBuilder();
		chNfe.append(cUF);
		chNfe.append(aammEmissao);
		chNfe.append(checkNumbersOnly(CNPJ, "CNPJ"));
		chNfe.append(checkNumbersOnly(mod, "MODELO"));
		chNfe.append(concatLeft(checkNumbersOnly(serie, "SÉRIE"), 3, "0"));
		chNfe.append(concatLeft(checkNumbersOnly(nNF, "nNF"), 9, "0"));
		chNfe.append(tpEmis);
		chNfe.append(cNF);
		// The check digit is computed over the digits alone, before the "NFe" prefix is inserted.
		String cDV = calcChNFeDV(chNfe.toString());
		chNfe.insert(0, "NFe");
		chNfe.append(cDV);
		xmlBuilder.setChNfe(chNfe.toString());

		String natOp = "VENDA";
		int indPag = 0;
		int tpNF = 1;
		int idDest = 1;
		int cMunFG = 0;
		int tpImp = 0;
		int tpAmb = conector.getTipoAmbiente();
		int finNFe = 1;
		int indFinal = 0;
		int indPres = 0;
		int procEmi = 0;

		// infNFe is created at once because its Id and versao attributes go straight into the DOM;
		// the other fields wait in values.
		Element item = xmlBuilder.getElement(xmlBuilder.getRootElement(), "infNFe", true);
		item.setAttribute("Id", xmlBuilder.getChaveAcesso());
		item.setAttribute("versao", versao);

		// Tags outside [minVersion, maxVersion] for this version get the mask "IGNORE". The
		// comparison is a string compareTo, so it is lexicographic: maxVersion "3.10" against
		// versao "4.00" is less, so the tag is ignored. Note that "10.00" would sort before
		// "4.00".
		for (Map.Entry<String, Map<String, String>> tag : getTags(versao).entrySet()) {
			Map<String, String> conf = tag.getValue();
			final String maxVersion = conf.get("maxVersion");
			if (!StrUtils.isNullOrEmpty(maxVersion) && maxVersion.compareTo(versao) < 0) {
				conf.put("mask", "IGNORE");
				continue;
			}
			final String minVersion = conf.get("minVersion");
			if (!StrUtils.isNullOrEmpty(minVersion) && minVersion.compareTo(versao) > 0) {
				conf.put("mask", "IGNORE");
			}
		}

		// A null mask makes setValue use the tag's configured mask, so fields marked IGNORE above
		// are dropped with a console message.
		xmlBuilder.setValue("infNFe/ide/cUF", cUF, null);
		xmlBuilder.setValue("infNFe/ide/cNF", cNF, null);
		xmlBuilder.setValue("infNFe/ide/natOp", natOp, null);
		xmlBuilder.setValue("infNFe/ide/indPag", indPag, null);
		xmlBuilder.setValue("infNFe/ide/mod", mod, null);
		xmlBuilder.setValue("infNFe/ide/serie", serie, null);
		xmlBuilder.setValue("infNFe/ide/nNF", nNF, null);
		xmlBuilder.setValue("infNFe/ide/dhEmi", dhEmi, "TDateTimeUTC");
		// emptyValue makes addTo skip formatting, so no element is written. The entry still sits
		// in values, so no default is inserted for this path.
		xmlBuilder.setValue("infNFe/ide/dhSaiEnt", null, "TDateTimeUTC", true); // Force Empty Value
		xmlBuilder.setValue("infNFe/ide/tpNF", tpNF, null);
		xmlBuilder.setValue("infNFe/ide/idDest", idDest, null);
		xmlBuilder.setValue("infNFe/ide/cMunFG", cMunFG, null);
		xmlBuilder.setValue("infNFe/ide/tpImp", tpImp, null);
		xmlBuilder.setValue("infNFe/ide/tpEmis", tpEmis, null);
		xmlBuilder.setValue("infNFe/ide/cDV", cDV, null);
		xmlBuilder.setValue("infNFe/ide/tpAmb", tpAmb, null);
		xmlBuilder.setValue("infNFe/ide/finNFe", finNFe, null);
		xmlBuilder.setValue("infNFe/ide/indFinal", indFinal, null);
		xmlBuilder.setValue("infNFe/ide/indPres", indPres, null);
		xmlBuilder.setValue("infNFe/ide/procEmi", procEmi, null);

		xmlBuilder.setValue("infNFe/emit/CNPJ", CNPJ, null);
		// With tpAmb 2 the emitter name is replaced by the fixed homologation text.
		xmlBuilder.setValue("infNFe/emit/xNome", tpAmb == 2 ? "NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL" : xNome, null);

		for (Map.Entry<String, Map<String, String>> tag : getTags(versao).entrySet()) {
			Map<String, String> conf = tag.getValue();
			final String minVersion = conf.get("minVersion");
			if (!StrUtils.isNullOrEmpty(minVersion) && minVersion.compareTo(versao) > 0) {
				conf.put("mask", "IGNORE");
			}
		}
		_xmlBuilders.put(xmlBuilder.toString(), xmlBuilder);
		return xmlBuilder;
	}

	/**
	 * Returns null when the attribute is absent; item must be a node whose getAttributes() is not
	 * null, as elements are.
	 */
	private static String getAttValue(Node item, String attName) {
		Node att = item.getAttributes().getNamedItem(attName);
		if (att != null) {
			return att.getNodeValue();
		}
		return null;
	}

	/**
	 * Returns the value unchanged when every character is a digit. The error gives a 1-based
	 * position: "12a" reports position 3.
	 */
	private static String checkNumbersOnly(String value, String fieldName) throws L2Exception {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (!StrUtils.isNumber(c))
				throw new L2Exception(
						"O campo '" + fieldName + "' só pode conter números. (Valor: '" + value + "', posição: " + (i + 1) + ")");
		}
		return value;
	}

	/**
	 * A parse failure of the external file is swallowed and the bundled resource is used instead;
	 * if that also fails with a checked exception, null is returned.
	 */
	public static Document loadXMlSettings() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource configExternas = getXMLServers(true);
			if (configExternas != null) {
				try {
					Document doc = builder.parse(configExternas);
					return doc;
				} catch (Exception e) {
				}
			}

			InputSource configInternas = getXMLServers(false);
			Document doc = builder.parse(configInternas);
			return doc;
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * With custom true, the file must sit in the directory of the ServersXML code location: for
	 * /app/lib/api.jar that is /app/lib/l2s-nfe-xml-config.xml, and for a classes directory it is
	 * that directory itself. If the file is absent it returns null. With custom false it opens the
	 * resource relative to this class's package.
	 */
	public static InputSource getXMLServers(boolean custom) {
		try {
			if (custom) {
				String codeFilePath = ServersXML.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
				// A path still holding '%' is URL-decoded as UTF-8; if decoding fails, the
				// undecoded path is kept.
				if (codeFilePath.contains("%")) {
					try {
						codeFilePath = URLDecoder.decode(codeFilePath, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				String fileName;
				File basePath = new File(codeFilePath);
				if (basePath.isFile()) {
					fileName = basePath.getParent() + File.separator + XML_SETTINGS_FILE;
				} else {
					fileName = basePath.getPath() + File.separator + XML_SETTINGS_FILE;
				}
				System.out.println("CUSTOM XML: " + fileName);
				File fXML = new File(fileName);
				if (fXML.exists()) {
					System.out.println("L2S: NF-e usando XML: " + fileName);
					return new InputSource(new FileInputStream(fXML));
				}
				return null;
			}
			return new InputSource(NFeXMLBuilder.class.getResource(XML_SETTINGS_FILE).openStream());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Includes the "NFe" prefix and is the infNFe Id. It is null for batch builders, since only
	 * criarNFe sets it.
	 */
	public String getChaveAcesso() {
		return chNfe;
	}

	private void setChNfe(String value) {
		this.chNfe = value;
	}

	/**
	 * Returning null means addTo writes no element. The "${cUF}" mask turns the value's string
	 * form into a state number through BRUtils before any type dispatch; other values go to the
	 * overload for their runtime type.
	 */
	private static String formatarValor(Object value, String mask) {
		if (value == null) {
			return null;
		}
		if ("${cUF}".equals(mask)) {
			return String.valueOf(BRUtils.getUFNumber(String.valueOf(value)));
		}
		if (value instanceof Date) {
			return formatarValor((Date) value, mask);
		}
		if (value instanceof Number) {
			return formatarValor((Number) value, mask);
		}
		if (value instanceof String) {
			return formatarValor((String) value, mask);
		}
		return String.valueOf(value);
	}

	/**
	 * TCnpj/TCpf values pass through Utils.somenteNumeros, and an empty result under a mask ending
	 * in Var gives null. TDec strings are parsed as double and formatted by the Number overload;
	 * blank gives null, and non-numeric text throws NumberFormatException. A mask ending in
	 * TStringOpc turns an empty value into null.
	 */
	private static String formatarValor(String value, String mask) {
		if (mask == null) {
			return value;
		}
		if (mask.startsWith("TCnpj") || mask.startsWith("TCpf")) {
			try {
				value = Utils.somenteNumeros(value);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (mask.endsWith("Var") && StrUtils.isNullOrEmpty(value)) {
				return null;
			}
		} else if (mask.startsWith("TDec")) {
			if (value.trim().isEmpty()) {
				return null;
			}
			double v = Double.parseDouble(value);
			return formatarValor(v, mask);
		} else {
			if (mask.endsWith("TStringOpc") && StrUtils.isNullOrEmpty(value)) {
				return null;
			}
			if (mask.startsWith("TString")) {
				// Every character outside U+0020..U+00FF, tabs and newlines included, becomes a
				// space before trimming, so "Av.\nBrasil " gives "Av. Brasil".
				return value.replaceAll("[^ -ÿ]", " ").trim();
			}
		}

		return value;
	}

	/**
	 * Turns the mask into a DecimalFormat pattern. With no mask, Integer values use "Int" (no
	 * decimals) and any other Number uses "TDec_1104v", i.e. up to 4 optional decimals, pattern
	 * "0.####": 3.5 gives "3.5" and 5L gives "5".
	 */
	private static String formatarValor(Number value, String mask) {
		if (mask == null) {
			if (value instanceof Integer) {
				mask = "Int";
			} else {
				mask = "TDec_1104v";
			}
		}
		int inteiroMaximo = 11, inteiroMinimo = 1;
		int decimalMinimo = 2, decimalOpcional = 0;
		if (mask.equals("Int")) {
			inteiroMinimo = 1;
			decimalMinimo = 0;
			decimalOpcional = 0;
		} else if (mask.equals("TDec_0302Max100")) {
			inteiroMinimo = 1;
			decimalMinimo = 2;
			decimalOpcional = 0;
		} else if (mask.equals("TDec_0302a04Max100")) {
			inteiroMinimo = 1;
			decimalMinimo = 0;
			decimalOpcional = 4;
		} else if (mask.equals("TDec_1204temperatura")) {
			inteiroMinimo = 1;
			decimalMinimo = 1;
			decimalOpcional = 3;
		} else if (mask.startsWith("TDec_")) {
			if (mask.length() == 9) {
				inteiroMaximo = Integer.valueOf(mask.substring(5, 7));
				decimalMinimo = Integer.valueOf(mask.substring(7, 9));
			} else if (mask.length() >= 10) {
				inteiroMaximo = Integer.valueOf(mask.substring(5, 7));
				decimalMinimo = Integer.valueOf(mask.substring(7, 9));
			} else {
				inteiroMaximo = 0;
				decimalMinimo = 0;
			}
			// "aNN" gives a total of NN decimals, of which the required ones are mandatory. For
			// "TDec_0302a04": 2 required plus 4-2=2 optional gives "0.00##", so 1.23456 becomes
			// "1.2346".
			if (mask.length() >= 12 && mask.charAt(9) == 'a') {
				decimalOpcional = Integer.valueOf(mask.substring(10, 12)) - decimalMinimo;
			} else if (mask.endsWith("v")) {
				decimalOpcional = decimalMinimo;
				decimalMinimo = 0;
			} else {
				decimalOpcional = 0;
			}
		}

		// Zero skips the pattern entirely: it gives "0" even under "TDec_1302", not "0.00", and
		// null (no element) for masks ending in "Opc".
		if (value.doubleValue() == 0) {
			if (mask.endsWith("Opc")) return null;
			return "0";
		}

		// Pattern example: inteiroMinimo 1, decimalMinimo 2 and decimalOpcional 2 give "0.00##".
		mask = concatLeft("", inteiroMinimo, "0");
		if ((decimalMinimo + decimalOpcional) > 0) {
			mask += "." + concatLeft("", decimalMinimo, "0") + concatLeft("", decimalOpcional, "#");
		}

		DecimalFormat df = new DecimalFormat(mask);
		// Grouping is off and the separator is forced to '.', so the output does not depend on the
		// default locale's decimal comma.
		df.setDecimalSeparatorAlwaysShown(false);
		df.setGroupingUsed(false);
		
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(dfs);
		
		String v = df.format(value);
		return v;
	}

	/**
	 * A null or empty mask means "TDateTimeUTC". "AAMM" gives yyMM, the form used in the access
	 * key. An unknown mask returns null, so no element is written.
	 */
	public static String formatarValor(Date value, String mask) {
		if (mask == null || "".equals(mask)) {
			mask = "TDateTimeUTC";
		}
		if ("AAMM".equals(mask)) {
			SimpleDateFormat df = new SimpleDateFormat("yyMM");
			return df.format(value);
		}
		if ("TDateTimeUTC".equalsIgnoreCase(mask)) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			// The offset comes from getTimeZone for the current moment, not for the date being
			// formatted.
			return (df.format(value)) + getTimeZone();
		}
		if ("TData".equalsIgnoreCase(mask)) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			return df.format(value);
		}
		if ("TTime".equalsIgnoreCase(mask)) {
			SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
			return df.format(value);
		}
		return null;
	}

	/**
	 * Takes the absolute current offset in minutes and always returns a negative sign. An offset
	 * of -180 gives "-03:00", +60 gives "-01:00", and any value not listed, including 0, gives
	 * "-03:00".
	 */
	private static String getTimeZone() {
		Calendar cal = Calendar.getInstance();
		int tz = Math.abs((cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 1000 / 60);
		switch (tz) {
			case 60:
				return "-01:00";
			case 120:
				return "-02:00";
			case 180:
				return "-03:00";
			case 240:
				return "-04:00";
			case 300:
				return "-05:00";
			default:
				return "-03:00";
		}
	}

	/**
	 * Pads on the left until the length is at least tamanho and never truncates: ("7", 3, "0")
	 * gives "007", while "1234" stays as it is.
	 */
	private static String concatLeft(String value, int tamanho, String c) {
		while (value.length() < tamanho) {
			value = c + value;
		}
		return value;
	}

	/**
	 * Modulo-11 check digit with weights 2 to 9, cycling from the rightmost digit. For "123": 3*2
	 * + 2*3 + 1*4 = 16, 16 % 11 = 5, so the digit is 11-5 = 6. Remainders 0 and 1 give "0". A
	 * non-digit throws NumberFormatException.
	 */
	private static String calcChNFeDV(String chave) {
		int peso = 2, soma = 0, v, dv;
		for (int i = chave.length() - 1; i >= 0; i--) {
			v = Integer.parseInt(String.valueOf(chave.charAt(i)));
			soma += (v * peso);
			if (++peso > 9)
				peso = 2;
		}
		dv = soma % 11;
		if ((dv == 0) || (dv == 1))
			return "0";
		return String.valueOf(11 - dv);
	}

	/**
	 * Pending writes. The list order is the insertion order that addTo starts from; setValue finds
	 * an existing entry with indexOf, so whether it replaces one depends on TagPair.equals.
	 */
	private List<TagPair> values = new ArrayList<>();
	private Document documento;
	private String chNfe;
	/**
	 * Taken from the static counter when the instance is created; the first builder gets 1. The
	 * value forms toString, the registry key and the UID.
	 */
	private int xmlBuilderIndex = ++lastXmlBuilderIndex;
	/**
	 * Chooses which cached settings apply; batch builders pass null here.
	 */
	private String versaoNFe;
	
	/**
	 * versao becomes the root's attribute only when it is not null. xmlns is set as a plain
	 * attribute on an element created without a namespace.
	 */
	public NFeXMLBuilder(String versao, String rootElement, String versaoNFe) throws ParserConfigurationException {
		this.versaoNFe = versaoNFe;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		this.documento = builder.newDocument();
		Element el = this.documento.createElement(rootElement);
		if (versao != null) el.setAttribute("versao", versao);
		el.setAttribute("xmlns", "http://www.portalfiscal.inf.br/nfe");
		this.documento.appendChild(el);
	}

	public static NFeXMLBuilder criarLote(String versao, long idLote, int indSinc, NFeXMLBuilder nota, String charset)
			throws ParserConfigurationException, L2Exception {
		List<NFeXMLBuilder> notas = new ArrayList<>();
		notas.add(nota);
		return criarLote(versao, idLote, indSinc, notas, charset);
	}

	public static NFeXMLBuilder criarLote(String versao, long idLote, int indSinc, String nota, String charset)
			throws ParserConfigurationException, L2Exception {
		List<String> notas = new ArrayList<>();
		notas.add(nota);
		return criarLote(versao, idLote, indSinc, notas, charset);
	}

	/**
	 * Writes idLote and indSinc first, then the notes in list order. Null entries and entries that
	 * are neither a builder nor a String are skipped. A builder note is filled through addTo and
	 * copied in; a String note is parsed, stripped of accents when charset is "ASCII", and
	 * imported.
	 */
	public static NFeXMLBuilder criarLote(String versao, long idLote, int indSinc, List<?> notas, String charset)
			throws ParserConfigurationException, L2Exception {
		NFeXMLBuilder xmlBuilder = new NFeXMLBuilder(versao, "enviNFe", null);
		xmlBuilder.createElement(xmlBuilder.getRootElement(), "idLote").setTextContent(String.valueOf(idLote));
		xmlBuilder.createElement(xmlBuilder.getRootElement(), "indSinc").setTextContent(String.valueOf(indSinc));
		for (Object nfe : notas) {
			if (nfe == null) {
				continue;
			}
			if (nfe instanceof NFeXMLBuilder) {
				NFeXMLBuilder xmlNFe = (NFeXMLBuilder) nfe;
				xmlNFe.addTo(xmlBuilder.getRootElement(), charset);
			} else if (nfe instanceof String) {
				String xmlNFe = (String) nfe;
				if ("ASCII".equalsIgnoreCase(charset)) {
					xmlNFe = StrUtils.removerAcentos(xmlNFe);
				}
				Document doc;
				try {
					doc = XmlUtils.getXMLDoc(xmlNFe);
				} catch (Exception e) {
					throw new L2Exception(e);
				}
				Node xmlNode = doc.getDocumentElement();
				xmlNode = xmlBuilder.documento.importNode(xmlNode, true);
				xmlBuilder.getRootElement().appendChild(xmlNode);
			}
		}
		return xmlBuilder;
	}

	/**
	 * Replaces an existing entry for the same path in place, keeping its position, or appends a
	 * new one. The IGNORE check applies only when the mask is resolved from settings, so an
	 * explicit mask bypasses the version marks.
	 */
	private void setValue(String tagName, Object value, String maskFormat, boolean emptyValue) {
		TagPair vNew = new TagPair(tagName, null, null, false);
		int idx = values.indexOf(vNew);

		if (maskFormat == null) {
			maskFormat = getDefaultMask(tagName);
			if ("IGNORE".equalsIgnoreCase(maskFormat)) {
				System.out.println("TAG ignorada: '" + tagName + "' versao " + this.versaoNFe);
				return;
			}
		}

		TagPair v = new TagPair(tagName, value, maskFormat, emptyValue);
		if (idx != -1) {
			values.set(idx, v);
		} else {
			values.add(v);
		}
	}

	/**
	 * idx is an insertion position, and -1 appends. There is no duplicate check; addTo calls this
	 * only after contains fails.
	 */
	private void setValue(String tagName, Object value, String maskFormat, boolean emptyValue, int idx) {
		if (maskFormat == null) {
			maskFormat = getDefaultMask(tagName);
			if ("IGNORE".equalsIgnoreCase(maskFormat)) {
				System.out.println("TAG ignorada: '" + tagName + "' versao " + this.versaoNFe);
				return;
			}
		}

		TagPair v = new TagPair(tagName, value, maskFormat, emptyValue);
		if (idx != -1) {
			values.add(idx, v);
		} else {
			values.add(v);
		}
	}

	/**
	 * The path is reduced with TagPair.getSimplePath to the key form the settings use; an unknown
	 * tag gives null, so formatarValor falls back to its own defaults.
	 */
	private String getDefaultMask(String tagName) {
		tagName = TagPair.getSimplePath(tagName);
		Map<String, String> item = NFeXMLBuilder.getTags(versaoNFe).get(tagName);
		return item != null ? item.get("mask") : null;
	}

	/**
	 * The value is only recorded here; it reaches the DOM when addTo runs. The check is an exact
	 * string match on "NFref/refNFe".
	 */
	public void setValue(String tagName, Object value, String maskFormat) throws L2Exception {
		if ("NFref/refNFe".equals(tagName)) {
			throw new L2Exception("TAG Inválida: " + tagName);
		}

		setValue(tagName, value, maskFormat, false);
	}

	/**
	 * For a note builder before addTo, this serializes only the root and infNFe. In a batch, the
	 * replace puts xmlns onto the NFe element that directly follows indSinc.
	 */
	public String getXML() throws TransformerException {
		String xml = XmlUtils.docToXml(this.documento, true);
		xml = StrUtils.replaceAll(xml, "</indSinc><NFe><infNFe",
				"</indSinc><NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infNFe");
		return xml;
	}

	/**
	 * First inserts each configured default whose tag has no entry yet and whose minVersion allows
	 * this version. Then it orders the entries with TagPair.ordernarTags against XML_TAGS_SORTED,
	 * formats each, creates the elements, and copies the finished tree into parentElement.
	 * Defaults added here stay in values.
	 */
	private void addTo(Element parentElement, String charset) throws L2Exception {
 
 
		for (Map.Entry<String, Map<String, String>> tag : NFeXMLBuilder.getTags(this.versaoNFe).entrySet()) {
			Map<String, String> conf = tag.getValue();
			final String minVersion = conf.get("minVersion");
			if (!StrUtils.isNullOrEmpty(minVersion) && minVersion.compareTo(this.versaoNFe) > 0) {
				continue;
			}
			if (!conf.containsKey("default")) continue;

				TagPair vNew = new TagPair(tag.getKey(), null, null, false);
				if (!values.contains(vNew)) {
					// The insertion point is one slot before the first existing entry whose tag
					// comes later in XML_TAGS_SORTED; if there is none, or that entry is first,
					// the default is appended.
					int idx = XML_TAGS_SORTED.indexOf(tag.getKey());
					int tagPosIdx = -1;
					for (TagPair tItem : values) {
						int itemIdx = XML_TAGS_SORTED.indexOf(tItem.tagPath);
						if (itemIdx >= 0 && itemIdx > idx) {
							tagPosIdx = values.indexOf(tItem) - 1;
							break;
						}
					}
					
					setValue(tag.getKey(), conf.get("default"), conf.get("mask"), false, tagPosIdx);
					if (DEBUG) System.out.println("Inserindo valor padrão para a tag: '" + tag.getKey() + "', Valor: '" + conf.get("default") + "' na posição " + tagPosIdx);
				} else {
					if (DEBUG) System.out.println("Tag com valor padrão não usado: '" + tag.getKey() + "', Valor: '" + conf.get("default") + "'");
				}
		}

		List<TagPair> sortedValues = TagPair.ordernarTags(values, XML_TAGS_SORTED);
		for (TagPair tagValue : sortedValues) {
			// A null result covers null input, forced-empty entries, empty optional strings and
			// zero under an "Opc" mask; none of these creates an element.
			String fValue = tagValue.emptyValue ? null : formatarValor(tagValue.value, tagValue.maskFormat);
 
			if (fValue != null) {
				Element item = getElement(documento.getDocumentElement(), tagValue.tagPath,
						!tagValue.emptyValue && fValue != null);
				if (tagValue.emptyValue) {
					if (item != null) {
						item.getParentNode().removeChild(item);
					}
				} else {
					// Accents are removed after formatting, so the mask rules see the original
					// text.
					if ("ASCII".equalsIgnoreCase(charset)) {
						fValue = StrUtils.removerAcentos(fValue);
					}
					setElementValue(item, fValue);
				}
			}
		}

		// This is a deep copy into the batch's document; later changes to this builder do not
		// reach the batch.
		Node raiz = parentElement.getOwnerDocument().importNode(this.documento.getDocumentElement(), true);
		parentElement.appendChild(raiz);
	}

	private void setElementValue(Element item, String value) {
		item.setTextContent(value);
	}

	/**
	 * Resolves each '/'-separated segment from the element found for the previous one, creating
	 * missing ones when forceCreate is set.
	 */
	private Element getElement(Element startElement, String tagPath, boolean forceCreate) throws L2Exception {
		String[] path = tagPath.split("/");
		Element currentPath = startElement;
		for (String nodeName : path) {
			currentPath = getChild(currentPath, nodeName, forceCreate);
		}

		return currentPath;
	}

	/**
	 * There are three segment forms, told apart by the TagPair helpers: a segment with an
	 * attribute matches an element by that attribute's value; an indexed segment matches by
	 * 1-based position; a plain one takes the first match. getElementsByTagName searches all
	 * descendants, not only direct children.
	 */
	private Element getChild(Element parentNode, String nodeName, boolean forceCreate) throws L2Exception {
		String attName = TagPair.getAttName(nodeName);
		if (attName != null) {
			String attValue = TagPair.getAttValue(nodeName, attName);
			if ("nItem".equals(attName)) {
				// nItem is normalized numerically so that "007" matches an existing "7"; a
				// non-numeric value throws NumberFormatException.
				attValue = String.valueOf(Integer.valueOf(attValue));
			}
			String eleName = TagPair.getElementName(nodeName);
			if (attValue != null) {
				NodeList childs = parentNode.getElementsByTagName(eleName);
				for (int i = 0; i < childs.getLength(); i++) {
					Node node = childs.item(i);
					Node att = node.getAttributes().getNamedItem(attName);
					if (att != null && attValue.equals(att.getTextContent())) {
						return (Element) node;
					}
				}
			}
			if (forceCreate) {
				Element el = createElement(parentNode, eleName);
				el.setAttribute(attName, attValue);
				return el;
			}
			return null;
		}

		String index = TagPair.getIndexNumber(nodeName);
		if (index != null) {
			String eleName = TagPair.getElementName(nodeName);
			int i = Integer.valueOf(index);
			NodeList childs = parentNode.getElementsByTagName(eleName);
			// The NodeList is live, so the loop sees each new sibling. For "det[3]" with one det
			// present, two are created and the third is returned. Index 0 reaches item(-1), which
			// gives null.
			if (childs.getLength() < i) {
				if (forceCreate) {
					Element last = null;
					while (childs.getLength() < i) {
						last = createElement(parentNode, eleName);
					}
					return last;
				}
				return null;
			}
			return (Element) childs.item(i - 1);
		}

		NodeList childs = parentNode.getElementsByTagName(nodeName);
		if (childs.getLength() < 1) {
			return forceCreate ? createElement(parentNode, nodeName) : null;
		}
		return (Element) childs.item(0);
	}

	/**
	 * Appends at the end of the parent; the cause of any failure is not kept in the L2Exception.
	 */
	private Element createElement(Element parentNode, String nodeName) throws L2Exception {
		try {
			Element el = parentNode.getOwnerDocument().createElement(nodeName);
			parentNode.appendChild(el);
			return el;
		} catch (Exception ex) {
			throw new L2Exception("Falha ao criar o elemento: '" + nodeName + "'.");
		}
	}

	public Element getRootElement() {
		return this.documento.getDocumentElement();
	}

	/**
	 * The "[XMLBUILDER:n]" form is both the registry key and the UID.
	 */
	@Override
	public String toString() {
		return "[XMLBUILDER:" + xmlBuilderIndex + "]";
	}
	
	private static int lastXmlBuilderIndex = 0;
	/**
	 * Accepts a builder itself or its string id. Only criarNFe registers builders, so a batch
	 * builder's id is not found here.
	 */
	public static NFeXMLBuilder getXMLBuilder(Object xmlObject) throws L2Exception {
		if (xmlObject == null) throw new L2Exception("O XML não pode ser nulo.");
		if (xmlObject instanceof NFeXMLBuilder) {
			return (NFeXMLBuilder) xmlObject;
		}
		if (!_xmlBuilders.containsKey(String.valueOf(xmlObject))) {
			throw new L2Exception("O XML informado ('" + String.valueOf(xmlObject) + "') não existe.");
		}
		NFeXMLBuilder xmlBuilder = _xmlBuilders.get(String.valueOf(xmlObject));
		return xmlBuilder;
	}

	@Override
	public String getUID() {
		return toString();
	}

	/**
	 * Values are appended as given, without XML escaping; a null ultNSU becomes the text "null".
	 * The version 1.01 and the xServ text are fixed.
	 */
	public static String getXMLConsultaNFEDest(int tpAmb, String CNPJ, int indNFe, int indEmi, String ultNSU) {
		StringBuilder sb = new StringBuilder();

		sb.append("<consNFeDest xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.01\">");
		sb.append("<tpAmb>").append(tpAmb).append("</tpAmb>");
		sb.append("<xServ>CONSULTAR NFE DEST</xServ>");
		sb.append("<CNPJ>").append(CNPJ).append("</CNPJ>");
		sb.append("<indNFe>").append(indNFe).append("</indNFe>");
		sb.append("<indEmi>").append(indEmi).append("</indEmi>");
		sb.append("<ultNSU>").append(ultNSU).append("</ultNSU>");
		sb.append("</consNFeDest>");

		return sb.toString();
	}

}
