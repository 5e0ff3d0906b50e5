/*
 * Builds the XML of an NFS-e DPS document from values set by slash-separated tag path. A settings
 * XML lists every tag with its mask, version range and default. It is read once when the class
 * loads, from beside the code location if present, otherwise from the classpath, and its document
 * order fixes the order in which tags are written. Callers call setValue for each path, then
 * getXML, which checks the Id fields, adds missing defaults, sorts the values with TagPair, builds
 * the DOM, stamps infDPS with its Id and optionally signs through the connector. getXML sorts and
 * extends the instance's value list in place, so a later call sees those changes.
 */
package br.com.dorrenex.api.nfsenacional;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NFSeXMLBuilder implements Serializable, XMLBuilderIntf {
	private static final long serialVersionUID = 6188252452231648960L;
	private final static String XML_SETTINGS_FILE = "l2s-nfse-xml-dps.xml";
	private static Document XML_SETTINGS;
	/**
	 * Per version string, maps each configured tag path to its attributes (mask, minVersion,
	 * maxVersion, an optional default, and index as its position in the file); filled lazily by
	 * getTags.
	 */
	private static Map<String, Map<String, Map<String, String>>> _XML_TAGS = new TreeMap<>();
	/**
	 * Tag paths in settings-file order; the reference order used to sort values before they are
	 * written.
	 */
	private static ArrayList<String> XML_TAGS_SORTED;
	/**
	 * Builders keyed by string, consulted by getXMLBuilder.
	 */
	protected static Map<String, NFSeXMLBuilder> _xmlBuilders = new TreeMap<>();
	private final NFSeConector conector;
	/**
	 * Values kept in insertion order until addTo sorts them; TagPair equality is by path only, so
	 * the public setValue replaces an entry instead of duplicating it.
	 */
	private List<TagPair> values = new ArrayList<>();
	private int xmlBuilderIndex;
	private String versao;
	private String timeZone;
	/**
	 * Shared counter that gives each instance the number shown by toString and getUID.
	 */
	private static int lastXmlBuilderIndex;
	private String rootElement;
	/**
	 * Only "ASCII" changes the output: addTo then strips accents from every value.
	 */
	private String charset = "UTF-8";
	
	static {
		// If neither the external nor the bundled settings parse, this is null and the next line
		// throws, so class initialisation fails.
		XML_SETTINGS = loadXMlSettings();	

		// getElementsByTagName returns tag elements at any depth in document order, so
		// XML_TAGS_SORTED follows the file; tags without a name attribute are left out.
		final NodeList tagNodes = XML_SETTINGS.getDocumentElement().getElementsByTagName("tag");
		XML_TAGS_SORTED = new ArrayList<>(tagNodes.getLength());
		
		for (int i = 0; i < tagNodes.getLength(); i++) {
			if (tagNodes.item(i).hasAttributes()) {
				Node namedItem = tagNodes.item(i).getAttributes().getNamedItem("name");
				if (namedItem != null && (namedItem.getNodeValue() != null)) {
					String tagPath = namedItem.getNodeValue();
					XML_TAGS_SORTED.add(tagPath);
				}
			}
		}		
		
		lastXmlBuilderIndex = 0;
	}

	/**
	 * Parses the tag definitions on first use of a version and caches them; the result is a
	 * TreeMap, so iterating it goes alphabetically by path, not in file order.
	 */
	private static Map<String, Map<String, String>> getTags(String versao) {
		Map<String, Map<String, String>> tagValues = _XML_TAGS.get(versao);
		if (tagValues != null) {
			return tagValues;
		} else {
			final NodeList tagNodes = XML_SETTINGS.getDocumentElement().getElementsByTagName("tag");
			tagValues = new TreeMap<>();
			for (int i = 0; i < tagNodes.getLength(); i++) {
				if (tagNodes.item(i).hasAttributes()) {
					Node namedItem = tagNodes.item(i).getAttributes().getNamedItem("name");
					if (namedItem != null && (namedItem.getNodeValue() != null)) {
						String tagPath = namedItem.getNodeValue();
						Map<String, String> tagDef = new TreeMap<>();
						Node node = tagNodes.item(i);
						// Missing attributes are stored as null, but default is stored only when
						// present, so containsKey("default") means the tag has one.
						tagDef.put("maxVersion", getAttValue(node, "maxVersion"));
						tagDef.put("minVersion", getAttValue(node, "minVersion"));		
						tagDef.put("mask", getAttValue(node, "mask"));
						String defaultValue = getAttValue(node, "default");
						if (defaultValue != null) {
							tagDef.put("default", defaultValue);
						} 
						tagDef.put("index", String.valueOf(i));
						tagValues.put(tagPath, tagDef);
					}
				}
			}
			_XML_TAGS.put(versao, tagValues);
		}

		return tagValues;
	}	
	
	private void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	private static String getAttValue(Node node, String name) {
		Node item = node.getAttributes().getNamedItem(name);
		return item != null ? item.getNodeValue() : null;
	}

	/**
	 * Carrega o arquivo XML de configuração (externo, se existir, senão o interno).
	 * 
	 * @return {@link Document} referente as configurações
	 */
	public static Document loadXMlSettings() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db;
			db = dbf.newDocumentBuilder();
			InputSource externalFile = getXMLServers(true);
			if (externalFile != null) {
				try {
					// A parse failure of the external file is swallowed so the bundled copy is
					// used; if the bundled one also fails, the error is printed and null is
					// returned.
					return db.parse(externalFile);
				} catch (Exception e) {
					// continua, e usa o default
				}
			}
			return db.parse(getXMLServers(false));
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
	 * With siteSearch true, looks for the settings file next to the code location; with false,
	 * opens the copy bundled beside this class. Returns null when the external file is absent or
	 * on an I/O or URI error.
	 */
	public static InputSource getXMLServers(boolean siteSearch) {
		try {
			if (siteSearch) {
				final String classPath = NFSeXMLBuilder.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
				String searchPath = classPath;
				if (searchPath.contains("%")) {
					try {
						searchPath = URLDecoder.decode(searchPath, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}			

				File classPathFile = new File(searchPath);

				String xmlPath = null;
				// Running from a jar, the location is a file, so its directory is searched;
				// running from a class folder, the folder itself is.
				if (classPathFile.isFile()) {
					xmlPath = classPathFile.getParent() + File.separator + XML_SETTINGS_FILE;
				} else {
					xmlPath = classPathFile.getPath() + File.separator + XML_SETTINGS_FILE;
				}
				
				File xmlFile = new File(xmlPath);
					
				if (xmlFile.exists()) {
					System.out.println("L2S: NFS-e usando XML: " + xmlPath);
					return new InputSource(new FileInputStream(xmlFile));
				}
			} else {
				// getResource without a leading slash resolves the name relative to this class's
				// package.
				return new InputSource(NFSeXMLBuilder.class.getResource(XML_SETTINGS_FILE).openStream());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}		

		return null;
	}	

	/**
	 * Handles two masks locally and passes every other mask to DataFormatUtils with the builder's
	 * time zone; a null value yields null, which addTo treats as "omit the tag".
	 */
	private String formatarValor(Object value, String mask) throws L2Exception {
		if (value == null) {
			return null;
		} else if ("TSTipoAmbiente".equals(mask)) {
			if (value instanceof Boolean) {
				return ((Boolean) value).booleanValue()? "1" : "2";
			}				
			if (value instanceof Number) {
				return String.valueOf(((Number) value).intValue());
			}
			if (value instanceof String) {
				String string = (String) value;
				return string.length() > 0? string.substring(0, 1) : "2";
			}
			return "2";
		} else if ("TSSerieDPS".equals(mask)) {
			mask = "TString";
			if (value instanceof Number) {
				return String.valueOf(((Number) value).longValue());
			}
		}
		 
		return DataFormatUtils.formatarValor(value, mask, timeZone);
	}	
	
	/**
	 * Each instance takes the next value of the shared counter; versao selects the version bounds
	 * for defaults and is written as the root's versao attribute, and rootElement names the
	 * document root.
	 */
	public NFSeXMLBuilder(NFSeConector conector,  String rootElement, String versao) throws ParserConfigurationException {
		this.xmlBuilderIndex = ++lastXmlBuilderIndex;
		this.conector = conector;
		this.versao = versao;
		this.rootElement = rootElement;
	}
	


	/**
	 * Replaces an existing entry for the same path in place, keeping its position, or appends.
	 * With no explicit mask, the configured mask for the qualifier-free path is used, and a
	 * configured "IGNORE" drops the value with a console note; an explicit mask skips that check.
	 */
	private void setValue(String tagPath, Object value, String maskFormat, boolean emptyValue) {
		TagPair tagPair = new TagPair(tagPath, null, null, false); 
		int index = values.indexOf(tagPair);
		if (maskFormat == null) {
			maskFormat = getDefaultMask(tagPath);
			if ("IGNORE".equalsIgnoreCase(maskFormat)) {
				System.out.printf("TAG ignorada: '%s' versão '%s'.\n", tagPath, versao);
				return;
			}
		}
		tagPair = new TagPair(tagPath, value, maskFormat, emptyValue);
		if (index != -1) {
			values.set(index, tagPair);
		} else {
			values.add(tagPair);
		}
	}
	

	/**
	 * Unlike the method above, inserts without looking for an existing entry; insertIndex -1
	 * appends.
	 */
	private void setValue(String tagPath, Object value, String maskFormat, boolean emptyValue, int insertIndex) {
		if (maskFormat == null) {
			maskFormat = getDefaultMask(tagPath);
			if ("IGNORE".equalsIgnoreCase(maskFormat)) {
				System.out.printf("TAG ignorada: '%s' versao '%s'.\n", tagPath, versao);
				return;
			}
		}
		final TagPair tagPair = new TagPair(tagPath, value, maskFormat, emptyValue);
		if (insertIndex != -1) {
			values.add(insertIndex, tagPair);
		} else {
			values.add(tagPair);
		}
	}	
	
	/**
	 * Looks the tag up with bracket qualifiers removed, e.g. "infDPS/serv/item[2]/x" as
	 * "infDPS/serv/item/x"; a path not in the settings gives a null mask.
	 */
	private String getDefaultMask(String tagPath) {
		String simpleTagPath = TagPair.getSimplePath(tagPath);
		String mask = null;
		Map<String, Map<String, String>> tags = getTags(versao);
		Map<String, String> tagsDef = tags.get(simpleTagPath);
		if (tagsDef != null) {
			mask = tagsDef.get("mask");
		}
		return mask;
	}
	

	/**
	 * A later call with the same path overwrites the earlier value.
	 */
	public void setValue(String tagPath, Object value, String maskFormat) throws L2Exception {
		setValue(tagPath, value, maskFormat, false);
	}

	/**
	 * Builds a fresh DOM on each call, so only the value list carries state between calls.
	 */
	public String getXML(boolean sign) throws Exception  {
		DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

		Document document = documentBuilder.newDocument();
		Element baseElement = document.createElement(this.rootElement);
		if (versao != null) {
			baseElement.setAttribute("versao", versao);
		}
		baseElement.setAttribute("xmlns", "http://www.sped.fazenda.gov.br/nfse");
		document.appendChild(baseElement);
		
		addTo(baseElement, this.charset);
		
		String xmlStr = XmlUtils.docToXml(document, true);
		
		if (sign) {
			// Signing covers the infDPS element, whose Id attribute is set at the end of addTo.
			xmlStr = conector.signXml(xmlStr, "infDPS");
		}

		return xmlStr;
	}	
	
	/**
	 * Accepts either a builder itself or a key whose String.valueOf matches an entry in
	 * _xmlBuilders; null or an unknown key raises L2Exception.
	 */
	public static NFSeXMLBuilder getXMLBuilder(final Object xmlBuilderID) throws L2Exception {
		if (xmlBuilderID == null) {
			throw new L2Exception("O XML não pode ser nulo.");			
		} else if (xmlBuilderID instanceof NFSeXMLBuilder) {
			return (NFSeXMLBuilder) xmlBuilderID;
		} else if (!_xmlBuilders.containsKey(String.valueOf(xmlBuilderID))) {
			throw new L2Exception("O XML informado ('" + String.valueOf(xmlBuilderID) + "') não existe.");			
		}
		
		return _xmlBuilders.get(String.valueOf(xmlBuilderID));
	}

	/**
	 * Validates the fields that make up the Id, adds configured defaults, writes every value into
	 * the DOM in settings order, and finally stamps infDPS with the Id.
	 */
	private void addTo(Element rootElement, String charSet) throws L2Exception {
		final String c = "infDPS/cLocEmi";
		String cLocEmi = getTagValue(c);
		// Only the length of the formatted value is checked; it must be exactly 7 characters.
		if (StrUtils.isNullOrEmpty(cLocEmi) || cLocEmi.length() != 7) {
			throw new L2Exception("A tag '" + c + "' precisa ser informada com 07 (sete) dígitos (números apenas).");
		}
		
		String tipoDocumento = "";
		String documento = "";
		String docTag = "infDPS/prest/CNPJ";
		String docValue = getTagValue(docTag);
		// CNPJ wins when both are set; tipo "2" marks a CNPJ and "1" a CPF, and either number goes
		// through concatLeft with width 14 and "0", the 14-character field in the table below.
		if (!StrUtils.isNullOrEmpty(docValue)) {
			tipoDocumento = "2";
			documento = StrUtils.concatLeft(docValue, 14, "0");
		} else {
			docTag = "infDPS/prest/CPF";
			docValue = getTagValue(docTag);
			
			if (!StrUtils.isNullOrEmpty(docValue)) {
				tipoDocumento = "1";
				documento = StrUtils.concatLeft(docValue, 14, "0");
			} else {
				throw new L2Exception("Tipo de documento não suportado.");
			}
		}

		String serieTag = "infDPS/serie";
		String serie = getTagValue(serieTag);
		if (StrUtils.isNullOrEmpty(serie)) {
			throw new L2Exception("A tag '" + serieTag + "' precisa ser informada.");
		}
		// Series and number become the 5- and 15-character fields of the table, so serie "12"
		// gives "00012" and nDPS "3" gives "000000000000003".
		serie = StrUtils.concatLeft(serie, 5, "0");

		String nfseNumTag = "infDPS/nDPS";
		String nfseNum = getTagValue(nfseNumTag);
		if (StrUtils.isNullOrEmpty(nfseNum)) {
			throw new L2Exception("A tag '" + nfseNumTag + "' precisa ser informada.");				
		}
		nfseNum = StrUtils.concatLeft(nfseNum, 15, "0");
		
		/*
		|-------------|-----|------|-----------|-----|------|
		| Tipo        |	  | Tam. |   Início  |     | Fim  |
		|-------------|-----|------|-----------|-----|------|
		| DPS         | 001 | 003  | 1         | 003 | DPS  |
		| CLocEmi     | 004 | 007  | 4         | 010 | 0000000 |
		| DocEmitente | 011 | 001  | 11        | 011 | 1 |
		| NrDocEmitente | 012 | 014 | 12        | 025 | 00012345678910 |
		| Serie       | 026 | 005  | 26        | 030 | 00012 |
		| NDPS        | 031 | 015  | 31        | 045 | 000000000000003 |
		|-------------|-----|------|-----------|-----|------|
		*/

		StringBuilder idDps = new StringBuilder();
		// Worked example: cLocEmi "1234567", CPF "12345678910", serie "12" and nDPS "3" give "DPS"
		// + "1234567" + "1" + "00012345678910" + "00012" + "000000000000003", 45 characters in
		// all.
		idDps.append("DPS");
		idDps.append(cLocEmi);
		idDps.append(tipoDocumento);
		idDps.append(documento);
		idDps.append(serie);
		idDps.append(nfseNum);
		
		//validação das outras tags requeridas, que possuem valor padrão
		Set<Entry<String, Map<String, String>>> entrySet = getTags(versao).entrySet();
		for (Entry<String, Map<String, String>> entry : entrySet) {
			Map<String, String> tagDef = entry.getValue();
			String minVersion = tagDef.get("minVersion");
			// Version bounds are compared as strings, which orders them correctly only while
			// versions share one format such as "1.00"; a tag outside [minVersion, maxVersion]
			// gets no default.
			if (!StrUtils.isNullOrEmpty(minVersion) && minVersion.compareTo(versao) > 0) {
				// tag não é utilizada pela versão selecionada
				continue;
			}
			String maxVersion = tagDef.get("maxVersion");
			if (!StrUtils.isNullOrEmpty(maxVersion) && maxVersion.compareTo(versao) < 0) {
				// tag não é utilizada pela versão selecionada
				continue;
			}
			// Only tags with a default that the caller did not set are added, so caller values win
			// over defaults.
			if (tagDef.containsKey("default")) {
				TagPair newTag = new TagPair(entry.getKey(), null, null, false);
				if (!values.contains(newTag)) {
					// insere antes da primeira tag que vem depois dela na ordem do XML de configuração
					int sortIndex = XML_TAGS_SORTED.indexOf(entry.getKey());
					int insertIndex = -1;
					for (TagPair tag : values) {
						int tagIndex = XML_TAGS_SORTED.indexOf(tag.tagPath);
						if(tagIndex >= 0) {
							if (tagIndex > sortIndex) {
								insertIndex = values.indexOf(tag) - 1;
								break;
							}
						}
					}
					
					setValue(entry.getKey(), tagDef.get("default"), tagDef.get("mask"), false, insertIndex);
				}
			}
		}
		
		// ordenarTags sorts the value list itself into settings-file order before any element is
		// created.
		for (TagPair tag : TagPair.ordenarTags(values, XML_TAGS_SORTED)) {
			try {
				// An emptyValue entry or a null formatted value skips the tag entirely, so no
				// element is created for it.
				String valor = tag.emptyValue? null : formatarValor(tag.value, tag.maskFormat);
				if (valor == null) {
					continue;
				}
				
				// Missing elements along the path are created; existing ones, including indexed or
				// attribute-qualified ones, are reused.
				Element tagElem = getElement(rootElement, tag.tagPath, tag.emptyValue != true && valor != null);
				
				if (tag.emptyValue) {
					if (tagElem != null) {
						tagElem.getParentNode().removeChild(tagElem);
					}
				} else {
					// Accent removal runs after masking, so masks see the original text.
					if ("ASCII".equalsIgnoreCase(charSet)) {
						valor = StrUtils.removerAcentos(valor);					
					}
					setElementValue(tagElem, valor);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure is rethrown with the tag path, raw value and mask, so the caller can
				// tell which value failed.
				throw new L2Exception(String.format("Erro ao processar a TAG \"%s\", com valor \"%s\", usando a máscara \"%s\".\nErro: %s", tag.tagPath, String.valueOf(tag.value), tag.maskFormat, e.getMessage()));
			}
		}
		
		// The Id is set last because infDPS exists only after a tag under it has been written.
		Element infDps = (Element) XmlUtils.getChildElementsByTagName(rootElement, "infDPS");
		if (infDps != null) {
			infDps.setAttribute("Id", idDps.toString());
		}
	}

	private void setElementValue(Element element, String value) {
		element.setTextContent(value);
	}	
	
	/**
	 * Resolves one path segment per level, starting at the root, so "infDPS/prest/CNPJ" reaches
	 * CNPJ through infDPS and prest.
	 */
	private Element getElement(Element baseElem, String tagPath, boolean create) throws L2Exception {
		String[] split = tagPath.split("/");	
		Element currElem = baseElem;
		for (String path : split) {
			currElem = getChild(currElem, path, create);
		}
		
		return currElem;
	}

	private Element getChild(Element baseElem, String path, boolean create) throws L2Exception {
		String attName = TagPair.getAttName(path);
		if (attName != null) {
			String attValue = TagPair.getAttValue(path, attName);
			if ("nItem".equals(attName)) {
				// nItem values are normalised as integers, so "001" and "1" address the same item;
				// a non-numeric value throws NumberFormatException.
				attValue = String.valueOf(Integer.valueOf(attValue));
			}
			String elementName = TagPair.getElementName(path);
			if (attValue != null) {
				NodeList children = baseElem.getElementsByTagName(elementName);
				for (int i = 0; i < children.getLength(); i++) {
					Node child = children.item(i);
					Node namedItem = child.getAttributes().getNamedItem(attName);
					if (namedItem != null && attValue.equals(namedItem.getTextContent())) {
						return (Element) child;
					}
				}
			}
			
			if (create) {
				Element newElement = createElement(baseElem, elementName);
				newElement.setAttribute(attName, attValue);
				return newElement;
			} 

			return null;
		} 
		
		String indexNumber = TagPair.getIndexNumber(path);
		if (indexNumber != null) {
			String elementName = TagPair.getElementName(path);
			int index = Integer.valueOf(indexNumber);
			NodeList children = baseElem.getElementsByTagName(elementName);
			if (children.getLength() < index) {
				if (create) {
					Element last = null;
					// The NodeList is live, so each appended element raises its length; "det[3]"
					// with one existing det appends two and returns the last.
					while (children.getLength() < index) {
						last = createElement(baseElem, elementName);
					}
					return last;
				} else {
					return null;
				}
			} else {
				return (Element) children.item(index - 1);
			}
		}

		NodeList childNodes = baseElem.getElementsByTagName(path);
		if (childNodes.getLength() < 1) {
			return create ? createElement(baseElem, path) : null;
		} else {
			return (Element) childNodes.item(0);
		}
	}

	/**
	 * Appends the new element as the last child of pai; any DOM failure becomes an L2Exception.
	 */
	private Element createElement(Element pai, String elementName) throws L2Exception {
		Element element = null;
		try {
			element = pai.getOwnerDocument().createElement(elementName);
			pai.appendChild(element);
		} catch (Exception e) {
			throw new L2Exception("Falha ao criar o elemento: '" + elementName + "'.");
		}

		return element;
	}

	@Override
	public String toString() {
		return "[NFSeNacXMLBUILDER:" + this.xmlBuilderIndex + "]";
	}
	
	/**
	 * Returns the formatted value for the exact path, or "" when it is unset; formatting can also
	 * return null, so callers test with isNullOrEmpty.
	 */
	private String getTagValue(String tagPath) throws L2Exception {
		int indexOf = values.indexOf(new TagPair(tagPath, null, null, false));
		if (indexOf >= 0) {
			TagPair tagPair = values.get(indexOf);
			return formatarValor(tagPair.value, tagPair.maskFormat);
		} else {
			return "";
		}
	}

	public String getUID() {
		return toString();
	}	
}
