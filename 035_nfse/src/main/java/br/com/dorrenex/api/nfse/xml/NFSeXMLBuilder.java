/*
 * Builds an NFS-e XML document from slash-separated tag paths whose values can be set in any order
 * and are then formatted, ordered and written into a DOM tree. criarXml creates the root element
 * and loads a settings XML. That file's tag entries give a data type, mask, decimal separator and
 * namespace for each simplified path, and also the order in which tags must appear. These settings
 * live in static fields, so each criarXml call replaces them for every builder. Callers queue
 * values with setValue, then getXML sorts the entries, formats each one, resolves or creates the
 * elements along its path and serialises the document; addList copies filled child builders under
 * this root.
 */
package br.com.dorrenex.api.nfse.xml;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class NFSeXMLBuilder implements Serializable {

	private static final long serialVersionUID = -1L;

	/**
	 * When true, setValue prints each path and raw value to standard output.
	 */
	public static boolean DEBUG = false;

	private static Document xmlSettings = null;

	/**
	 * Lower-cased tag names in the order the settings file declares them; ordernarTags places a
	 * tag by its position here.
	 */
	private static List<String> xmlTagsSorted = null;

	/**
	 * Keyed by the settings name as written, case kept; each array holds type, mask,
	 * maskDecimalSeparator and namespace in slots 0 to 3, null where the attribute is missing.
	 */
	private static Map<String, String[]> xmlTagsDefaultMask = null;

	/**
	 * One entry per tag path; setValue replaces an entry with the same path instead of adding
	 * another.
	 */
	private List<TagPair> values = new ArrayList<>();
	private Document documento;

	/**
	 * Taken from the static counter at construction, so each builder gets a new number that
	 * toString shows.
	 */
	private int xmlBuilderIndex = ++lastXmlBuilderIndex;

	/**
	 * Set by the first getXML, so later calls reuse the filled document and values set after that
	 * point are not written.
	 */
	private boolean prepared;

	private static int lastXmlBuilderIndex = 0;

	private static final Pattern ELENAME_REGEX = Pattern.compile("(.+?)\\[");
	private static final Pattern ATTVALUE_REGEX = Pattern.compile("=['\"](.+?)['\"]");
	private static final Pattern INDEX_REGEX = Pattern.compile("(\\[(\\d+)+\\])");
	private static final Pattern ATTNAME_REGEX = Pattern.compile("@(.+?)=");

	/**
	 * Settings must be loaded before any setValue, since setValue looks tags up in the static mask
	 * map.
	 */
	public static NFSeXMLBuilder criarXml(URL xmlSettingsRes, String xmlSettingsName, String tagPrincipal, String xmlns) throws ParserConfigurationException, L2Exception {

		NFSeXMLBuilder xmlBuilder = new NFSeXMLBuilder(tagPrincipal, xmlns);
		xmlBuilder.init(xmlSettingsRes, xmlSettingsName);

		return xmlBuilder;
	}

	/**
	 * Overwrites the static document, list and map; a tag element without a name attribute is
	 * skipped, and an empty mask or separator attribute is stored as null, so that tag gets no
	 * formatting.
	 */
	private void init(URL xmlSettingsRes, String xmlSettingsName) {

		xmlSettings = loadXMlSettings(xmlSettingsName, xmlSettingsRes);

		NodeList nodeList = xmlSettings.getDocumentElement().getElementsByTagName("tag");
		xmlTagsDefaultMask = new TreeMap<>();
		xmlTagsSorted = new ArrayList<>(nodeList.getLength());

		for (int i = 0; i < nodeList.getLength(); i++) {
			if (nodeList.item(i).hasAttributes()) {
				Node namedItem = nodeList.item(i).getAttributes().getNamedItem("name");
				if (namedItem != null && namedItem.getNodeValue() != null) {
					String tagName = namedItem.getNodeValue();
					xmlTagsSorted.add(tagName.toLowerCase());

					String[] values = new String[4];

					Node valueNode = nodeList.item(i).getAttributes().getNamedItem("type");
					if (valueNode != null && valueNode.getNodeValue() != null) {
						values[0] = valueNode.getNodeValue();
					}

					valueNode = nodeList.item(i).getAttributes().getNamedItem("mask");
					if (valueNode != null && valueNode.getNodeValue() != null && !"".equals(valueNode.getNodeValue())) {
						values[1] = valueNode.getNodeValue();
					}

					valueNode = nodeList.item(i).getAttributes().getNamedItem("maskDecimalSeparator");
					if (valueNode != null && valueNode.getNodeValue() != null && !"".equals(valueNode.getNodeValue())) {
						values[2] = valueNode.getNodeValue();
					}

					valueNode = nodeList.item(i).getAttributes().getNamedItem("namespace");
					if (valueNode != null && valueNode.getNodeValue() != null) {
						values[3] = valueNode.getNodeValue();
					}

					xmlTagsDefaultMask.put(tagName, values);
				}
			}
		}
	}

	/**
	 * A named file that cannot be parsed falls back to getXMLSettings with a null name, which ends
	 * at the bundled xmlSettingsRes resource when no file is found; null is returned when parsing
	 * fails outright.
	 */
	private Document loadXMlSettings(String xmlSettingsName, URL xmlSettingsRes) {
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		try {
			DocumentBuilder docBuilder = dbf.newDocumentBuilder();
			InputSource inputSourceSettings = getXMLSettings(xmlSettingsName, xmlSettingsRes);
			if (inputSourceSettings != null) {
				try {
					return docBuilder.parse(inputSourceSettings);
				} catch (Exception e) {
					// ignore and fall back to the default
				}
			}
			// use the default
			return docBuilder.parse(getXMLSettings(null, xmlSettingsRes));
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
	 * Looks for xmlSettingsName next to the running code: for a jar at /app/lib/api.jar and name
	 * nfse.xml the path is /app/lib/nfse.xml, for a classes directory the file sits inside it.
	 * That file wins when it exists, otherwise the URL is opened; errors are printed and give
	 * null.
	 */
	public static InputSource getXMLSettings(String xmlSettingsName, URL xmlSettingsRes) {
		try {
			String path = NFSeXMLBuilder.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();

			File f = new File(path);
			if (f.isFile()) {
				path = f.getParent() + File.separator + xmlSettingsName;
			} else {
				path = f.getPath() + File.separator + xmlSettingsName;
			}

			System.out.println("CUSTOM XML: " + path);
			File arq = new File(path);
			if (arq.exists()) {
				System.out.println("L2S: NFS-e usando XML: " + path);
				return new InputSource(new InputStreamReader(new FileInputStream(arq)));
			}
			return new InputSource(xmlSettingsRes.openStream());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Formatting only happens when a mask is present; with none the value is written as its string
	 * form, or empty for null. The settings type picks the branch: date and number convert,
	 * numbersOnly keeps digits and gives null when none remain, int uses the mask as a
	 * DecimalFormat pattern, and other types go through the string overload.
	 */
	private String formatarValor(Object dataValue, String dataType, String maskFormat, String decimalSeparator) {
		if (maskFormat != null) {
			if ("date".equalsIgnoreCase(dataType)) {
				return formatarValor(DateUtils.getDate(dataValue), maskFormat);
			} else if ("number".equalsIgnoreCase(dataType)) {
				// Only the first character of the separator setting counts; null or empty becomes
				// 0, which the number formatter turns into a dot.
				return formatarValor((Number) dataValue, maskFormat, decimalSeparator == null ? 0 : decimalSeparator.length() > 0 ? decimalSeparator.charAt(0) : 0);
			} else if ("numbersOnly".equalsIgnoreCase(dataType)) {
				String sn = StrUtils.somenteNumeros(String.valueOf(dataValue));
				return sn.length() > 0 ? sn : null;
			} else if ("int".equalsIgnoreCase(dataType)) {
				return formatarInteiro((Number) dataValue, maskFormat);
			} else {
				return formatarValor(dataValue == null ? "" : String.valueOf(dataValue), maskFormat);
			}
		} else {
			return dataValue == null ? "" : String.valueOf(dataValue);
		}
	}

	/**
	 * Only a mask named numbersOnly changes the text: digits are kept, and a value with none
	 * yields null, so no value is written.
	 */
	private static String formatarValor(String dataValue, String maskFormat) {
		if ("numbersOnly".equalsIgnoreCase(maskFormat)) {
			String sn = StrUtils.somenteNumeros(dataValue);
			return sn != null && sn.length() > 0 ? sn : null;
		} else {
			return dataValue;
		}
	}

	/**
	 * The mask is a SimpleDateFormat pattern such as yyyy-MM-dd; a null date writes an empty
	 * string.
	 */
	private static String formatarValor(Date dataValue, String maskFormat) {
		if (dataValue == null) {
			return "";
		}
		return new SimpleDateFormat(maskFormat).format(dataValue);
	}

	/**
	 * The mask is a DecimalFormat pattern without grouping, e.g. mask 000 turns 7 into 007; a null
	 * mask prints the plain integer.
	 */
	private static String formatarInteiro(Number dataValue, String maskFormat) {
		if (maskFormat == null) {
			maskFormat = "0";
		}
		DecimalFormat decimalFormat = new DecimalFormat(maskFormat);
		decimalFormat.setDecimalSeparatorAlwaysShown(false);
		decimalFormat.setGroupingUsed(false);
		decimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols());
		return decimalFormat.format(dataValue);
	}

	/**
	 * The mask is not read: the pattern is always 0.00, so numbers show exactly two decimals and
	 * no grouping. With separator ',' 1234.5 becomes 1234,50, rounding by DecimalFormat's default
	 * half-even mode.
	 */
	private static String formatarValor(Number dataValue, String maskFormat, char decimalSeparator) {
		int integerPart = 11;
		int decimalPart = 2;

		String pattern = concatLeft("", 1, "0") + "." + concatLeft("", decimalPart, "0") + concatLeft("", 0, "#");

		DecimalFormat decimalFormat = new DecimalFormat(pattern);
		decimalFormat.setDecimalSeparatorAlwaysShown(false);
		decimalFormat.setGroupingUsed(false);

		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		if (decimalSeparator == 0) {
			symbols.setDecimalSeparator('.');
		} else {
			symbols.setDecimalSeparator(decimalSeparator);
		}
		decimalFormat.setDecimalFormatSymbols(symbols);

		return decimalFormat.format(dataValue);
	}

	/**
	 * Prepends concat until str reaches length, e.g. ('', 2, '0') gives '00'; a length of 0 leaves
	 * str unchanged.
	 */
	private static Object concatLeft(String str, int length, String concat) {
		while (str.length() < length) {
			str = concat + str;
		}
		return str;
	}

	/**
	 * The root element is the base of every tag path, and paths do not name it; the namespace goes
	 * in as a plain xmlns attribute.
	 */
	private NFSeXMLBuilder(String tagroot, String xmlns) throws ParserConfigurationException {
		this.documento = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element nodeNFe = documento.createElement(tagroot);
		if (xmlns != null) {
			nodeNFe.setAttribute("xmlns", xmlns);
		}
		this.documento.appendChild(nodeNFe);
	}

	/**
	 * Each child fills its own document from its queued values and a deep copy of its root is
	 * appended here, so later changes to a child do not reach this document; null entries are
	 * skipped.
	 */
	public NFSeXMLBuilder addList(List<NFSeXMLBuilder> list) throws ParserConfigurationException {
		for (Object o : list) {
			if (o != null && o instanceof NFSeXMLBuilder) {
				((NFSeXMLBuilder) o).addTo(getRootElement());
			}
		}
		return this;
	}

	/**
	 * Paths match exactly, so a repeated path replaces the earlier entry in its place. The default
	 * mask is cloned so that a maskFormat given here does not change the shared settings map.
	 */
	private void setValue(String tagName, Object value, String maskFormat, boolean emptyValue) {
		if (DEBUG) {
			System.out.println("setValue: " + tagName + " = " + value);
		}

		TagPair findTag = new TagPair(tagName, null, null, null, null, emptyValue);
		int index = this.values.indexOf(findTag);

		String[] mask = getDefaultMask(tagName);
		if (mask == null) {
			mask = new String[4];
		} else {
			mask = mask.clone();
		}
		if (maskFormat != null) {
			mask[1] = maskFormat;
		}
		// The namespace in slot 3 is not kept in the entry; getElement reads it from the settings
		// while walking the path.
		TagPair newTag = new TagPair(tagName, value, mask[0], mask[1], mask[2], emptyValue);
		if (index != -1) {
			this.values.set(index, newTag);
		} else {
			this.values.add(newTag);
		}
	}

	/**
	 * Lookup uses the path with bracketed predicates removed, e.g. Lista/Item[2]/Valor finds
	 * Lista/Item/Valor, and is case-sensitive; null means the settings do not list the tag.
	 */
	private String[] getDefaultMask(String tagName) {
		String xmlPath = getSimplePath(tagName);

		for (Map.Entry<String, String[]> e : xmlTagsDefaultMask.entrySet()) {
			if (xmlPath.equals(e.getKey())) {
				return e.getValue();
			}
		}
		return xmlTagsDefaultMask.get(xmlPath);
	}

	/**
	 * A null value marks the entry empty, so prepare removes the matching element instead of
	 * writing it.
	 */
	public void setValue(String tagName, Object value, String maskFormat) {
		setValue(tagName, value, maskFormat, value == null);
	}

	public String getXML() throws TransformerException, L2Exception {
		if (!prepared) {
			prepare();
			prepared = true;
		}
		return XmlUtils.docToXml(documento, true);
	}

	/**
	 * Entries run in sorted order so created elements appear in settings order. An element is
	 * created only when there is a value to write, and an empty entry removes an element that
	 * already exists. Any failure is rethrown as L2Exception naming path, raw value and mask.
	 */
	private void prepare() throws L2Exception {
		for (TagPair tag : this.ordernarTags()) {
			try {
				final String value = tag.emptyValue ? null : formatarValor(tag.value, tag.dataType, tag.maskFormat, tag.decimalSeparator);
				final Element node = getElement(documento.getDocumentElement(), tag.tagPath, !tag.emptyValue && value != null);
				
				// With the StringOpc mask a null or empty value drops the tag; an empty string has
				// already created the element, so it is removed below.
				if(StrUtils.isNullOrEmpty(value) && "StringOpc".equals(tag.maskFormat)) {
					tag.emptyValue = true;
				}

				if (tag.emptyValue) {
					if (node != null) {
						node.getParentNode().removeChild(node);
					}
				} else {
					// A path ending in @name sets an attribute on the element above it, because
					// the @ segment resolves to that parent element.
					int attTagName = tag.tagPath.lastIndexOf("@");
					if (attTagName > tag.tagPath.lastIndexOf("/")) {
						if (value != null) {
							node.setAttribute(tag.tagPath.substring(attTagName + 1), value);
						}
					} else {
						setElementValue(node, value);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new L2Exception(String.format("Erro ao processar a TAG \"%s\", com valor \"%s\", usando a m\ufffdscara \"%s\".\nErro: %s", tag.tagPath, String.valueOf(tag.value),
						tag.maskFormat, e.getMessage()));
			}
		}
	}

	/**
	 * Fills this builder's document like prepare, but with no StringOpc or attribute handling:
	 * each value becomes text of the resolved node. A deep copy of the root is then imported into
	 * the parent's document.
	 */
	private void addTo(Element parent) {
		for (TagPair tag : this.ordernarTags()) {
			final String value = tag.emptyValue ? null : formatarValor(tag.value, tag.dataType, tag.maskFormat, tag.decimalSeparator);
			final Element node = getElement(documento.getDocumentElement(), tag.tagPath, !tag.emptyValue && value != null);
			if (tag.emptyValue) {
				if (node != null) {
					node.getParentNode().removeChild(node);
				}
			} else {
				setElementValue(node, value);
			}
		}
		parent.appendChild(parent.getOwnerDocument().importNode(documento.getDocumentElement(), true));
	}

	private void setElementValue(Element element, String value) {
		if (value != null) {
			element.setTextContent(value);
		}
	}

	/**
	 * Walks the path one segment at a time, creating missing elements only when create is true,
	 * and otherwise returns null at the first missing segment. After each step the namespace set
	 * for the path so far, e.g. Servico then Servico/Valores, goes on the element as xmlns.
	 */
	private Element getElement(Element parent, final String tagName, boolean create) {
		String[] tags = tagName.split("/");
		Element node = parent;
		String lastTagName = "";
		for (String tag : tags) {
			final String completeTagName = lastTagName + tag;

			node = getChild(node, tag, create);
			if (node != null) {
				String[] defaultMask = this.getDefaultMask(completeTagName);
				if (defaultMask != null && defaultMask[3] != null) {
					node.setAttribute("xmlns", defaultMask[3]);
				}
				lastTagName = completeTagName + "/";
			} else {
				return null;
			}
		}
		return node;
	}

	private Element getChild(Element el, String tagName, boolean create) {
		Element node = null;
		String attName = getAttName(tagName);
		if (attName != null) {
			String attValue = getAttValue(tagName, attName);
			String tagNameValue = getElementName(tagName); // nome sem os atributos
			if (attValue != null) {
				NodeList tags = el.getElementsByTagName(tagNameValue);
				for (int i = 0; i < tags.getLength(); i += 1) {
					Node n = tags.item(i);
					Node nodeV = n.getAttributes().getNamedItem(attName);
					if (nodeV != null && attValue.equals(nodeV.getTextContent())) {
						return (Element) n;
					}
				}
			}
			if (create) {
				// Create new element
				node = createElement(el, tagNameValue);
				node.setAttribute(attName, attValue);
			}
		} else {
			Object indexGroup = getIndexNumber(tagName);
			if (indexGroup != null) {
				String tagNameValue = getElementName(tagName); // nome sem os atributos
				int index = Integer.valueOf((String) indexGroup);
				NodeList tags = el.getElementsByTagName(tagNameValue);
				if (tags.getLength() < index) {
					if (create) {
						// The NodeList is live, so each appended element raises its length and the
						// loop stops with node on the element at the requested index.
						while (tags.getLength() < index) {
							node = createElement(el, tagNameValue);
						}
					} else {
						node = null;
					}
				} else {
					// Indexes in paths start at 1.
					node = (Element) tags.item(index - 1);
				}
			} else {
				if ((el == null || tagName == null) && DEBUG) {
					System.out.println("**NULL**");
				}
				NodeList tags = el.getElementsByTagName(tagName);
				if (tags.getLength() < 1) {
					if (create) {
						node = createElement(el, tagName);
					} else {
						node = null;
					}
				} else {
					node = (Element) tags.item(0); // deve ter so 1 normalmente
				}
			}
		}
		return node;
	}

	/**
	 * A name starting with @ adds an empty attribute to parent and returns parent, which is how
	 * attribute paths resolve to their owning element.
	 */
	private Element createElement(Element parent, String tagName) {
		if (tagName.startsWith("@")) {
			parent.setAttribute(tagName.replace("@", ""), "");
			return parent;
		} else {
			Element newNode = parent.getOwnerDocument().createElement(tagName);
			parent.appendChild(newNode);
			return newNode;
		}
	}

	private String getElementName(String tagName) {
		Matcher m = ELENAME_REGEX.matcher(tagName);
		if (m.find()) {
			tagName = m.group(1);
			return tagName;
		}
		return tagName;
	}

	private String getAttValue(String tagName, String attName) {
		Matcher m = ATTVALUE_REGEX.matcher(tagName); // TODO: vai trazer os outros atributos
		if (m.find()) {
			return m.group(1);
		}
		return null;
	}

	private String getIndexNumber(String tagName) {
		Matcher m = INDEX_REGEX.matcher(tagName);
		if (m.find()) {
			return m.group(2);
		} else {
			return null;
		}
	}

	private String getAttName(String tagName) {
		Matcher m = ATTNAME_REGEX.matcher(tagName);
		if (m.find()) {
			return m.group(1);
		}
		return null;
	}

	public Element getRootElement() {
		return documento.getDocumentElement();
	}

	/**
	 * Sorts the entries in place and returns the same list. Entries within one list item are
	 * ordered by the number in their attribute predicate. Otherwise the settings order decides,
	 * and unknown tags keep the insertion order snapshotted first; Collections.sort is stable, so
	 * ties keep their order.
	 */
	private List<TagPair> ordernarTags() {
		final List existingOrder = new ArrayList(values.size());
		for (Object t : this.values) {
			existingOrder.add(t);
		}

		Comparator<TagPair> comparator = new Comparator<TagPair>() {

			@Override
			public int compare(TagPair o1, TagPair o2) {
				if (o1 == null || o2 == null) {
					return 0;
				}

				String s1 = o1.tagPath;
				String s2 = o2.tagPath;

				if (s1 == null || s2 == null) {
					return 0;
				}

				s1 = s1.toLowerCase();
				s2 = s2.toLowerCase();

				// lista/item[@n='1']/valor and lista/item[@n='2']/cod share base path lista/item
				// and read 1 and 2, so the first sorts ahead. Index forms like item[2] give no
				// value and fall to the checks below; non-numeric values are printed and fall
				// through too.
				if (NFSeXMLBuilder.this.sameBasePath(s1, s2)) {
					String s1Index = NFSeXMLBuilder.this.getPathAttValue(NFSeXMLBuilder.this.getBasePath(s1), s1);
					String s2Index = NFSeXMLBuilder.this.getPathAttValue(NFSeXMLBuilder.this.getBasePath(s2), s2);
					if (s1Index != null && !s1Index.equals(s2Index)) {
						try {
							if (Integer.valueOf(s1Index) <= Integer.valueOf(s2Index)) {
								return -1;
							} else {
								return 1;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				if (s1.indexOf("[") > 0) {
					s1 = getSimplePath(s1);
				}
				if (s2.indexOf("[") > 0) {
					s2 = getSimplePath(s2);
				}

				if (s1.equals(s2)) {
					return 0;
				}

				// Both paths must appear in the settings; if either is missing, both are compared
				// by insertion position instead.
				int s1Index = xmlTagsSorted.indexOf(s1);
				int s2Index = xmlTagsSorted.indexOf(s2);

				if (s1Index == -1 || s2Index == -1) {
					s1Index = existingOrder.indexOf(o1);
					s2Index = existingOrder.indexOf(o2);
				}

				if (s1Index > s2Index) {
					return 1;
				} else if (s1Index == s2Index) {
					return 0;
				} else {
					return -1;
				}
			}
		};
		Collections.sort(values, comparator);

		return this.values;
	}

	protected String getPathAttValue(String basePath, String pathToCheck) {
		int bl = basePath.split("/").length;
		String compareAtt = pathToCheck.split("/")[bl - 1];
		return NFSeXMLBuilder.this.getAttValue(compareAtt, NFSeXMLBuilder.this.getAttName(compareAtt));
	}

	protected boolean sameBasePath(String s1, String s2) {
		return getBasePath(s1).equals(getBasePath(s2));
	}

	private String getBasePath(String s) {
		String[] tags = s.split("/");
		String path = tags[0];
		for (int i = 1; i < tags.length; i++) {
			path += "/" + getElementName(tags[i]);
			if (tags[i].indexOf("[") >= 0) {
				// esta no meio de uma lista
				break;
			}
		}
		return path;
	}

	protected String getSimplePath(String s) {
		String[] tags = s.split("/");
		String path = getElementName(tags[0]);
		for (int i = 1; i < tags.length; i++) {
			path += "/" + getElementName(tags[i]);
		}
		return path;
	}

	@Override
	public String toString() {
		return "[NFSe-XMLBUILDER:" + this.xmlBuilderIndex + "]";
	}

	/**
	 * One queued value: the path as given to setValue, the raw value, and type, mask and separator
	 * from settings or caller; emptyValue means the tag is removed rather than written.
	 */
	class TagPair {
		public String tagPath;
		public Object value;
		public String dataType;
		public String maskFormat;
		public String decimalSeparator;
		public Integer posicao = -1;
		public boolean emptyValue;

		private TagPair(String tagPath, Object value, String dataType, String maskFormat, String decimalSeparator, boolean emptyValue) {
			this.tagPath = tagPath;
			this.value = value;
			this.maskFormat = maskFormat;
			this.dataType = dataType;
			this.decimalSeparator = decimalSeparator;
			this.emptyValue = emptyValue;
		}

		/**
		 * Equality is by path alone, which lets setValue find an existing entry with indexOf.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof String) {
				return this.tagPath.equals(obj);
			} else if (obj instanceof TagPair) {
				return this.tagPath.equals(((TagPair) obj).tagPath);
			}
			return false;
		}
	}
}
