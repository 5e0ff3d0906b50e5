/*
 * Builds an eSocial event as a DOM document and serializes it. The constructor creates an eSocial
 * root holding one event element, callers record values against slash-separated tag paths, and
 * getXML turns those records into elements once. A path segment is a plain name, a 1-based index
 * such as dmDev[2], or an attribute selector such as ideEstab[@nrInsc='1']. Element order and
 * default masks come from a settings XML that init loads into static fields shared by every
 * instance, so init must have run before a value is set without a mask or any XML is built. Each
 * value becomes text through the formatarValor overloads, chosen by its mask.
 */
package br.com.dorrenex.api.esocial;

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

public abstract class AbsXMLBuilder implements Serializable {
	private static final long serialVersionUID = -958736093942403800L;

	/**
	 * Shared by all instances; each init call replaces it and the two derived fields below.
	 */
	private static Document XML_SETTINGS;
	/**
	 * Names of the settings' tag elements in document order; their positions decide element order
	 * in the output.
	 */
	private static List<String> XML_TAGS_SORTED;
	/**
	 * Mask per tag name, filled only for tags whose mask attribute is present and non-empty.
	 */
	private static Map<String, String> XML_TAGS_DEFAULT_MASK;
	/**
	 * Lookup table for getXMLBuilder, keyed by the string a caller passes in.
	 */
	protected static Map<String, AbsXMLBuilder> _xmlBuilders = new TreeMap<>();

	/**
	 * Rebuilds both tables rather than appending. getElementsByTagName matches tag elements at any
	 * depth below the root, and a tag without attributes or without a name is skipped.
	 */
	protected void init() {
		XML_SETTINGS = loadXMlSettings();

		NodeList tag = XML_SETTINGS.getDocumentElement().getElementsByTagName("tag");
		XML_TAGS_DEFAULT_MASK = new TreeMap<>();
		XML_TAGS_SORTED = new ArrayList<>(tag.getLength());
		for (int i = 0; i < tag.getLength(); i++) {
			if (tag.item(i).hasAttributes()) {
				Node node = tag.item(i).getAttributes().getNamedItem("name");
				if (node == null || node.getNodeValue() == null) {
					continue;
				}
				String name = node.getNodeValue();
				XML_TAGS_SORTED.add(name);
				node = tag.item(i).getAttributes().getNamedItem("mask");
				if (node != null && node.getNodeValue() != null && !"".equals(node.getNodeValue())) {
					XML_TAGS_DEFAULT_MASK.put(name, node.getNodeValue());
				}
			}
		}
	}

	/**
	 * Tries the file beside the code source first and falls back to the classpath copy when that
	 * file is absent or fails to parse. Other parser or I/O failures are printed and yield null.
	 */
	private Document loadXMlSettings() {
		Document xml = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource is = getXMLServers(true);
			if (is != null) {
				try {
					xml = builder.parse(is);
				} catch (Exception e) {
					// XML personalizado invalido: usa o XML padrao
				}
			}
			// Null here means either no custom file was found or it could not be parsed.
			if (xml == null) {
				is = getXMLServers(false);
				xml = builder.parse(is);
			}
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return xml;
	}

	/**
	 * With customFile true, looks for the settings file in the directory holding this class's code
	 * source. For a jar such as /app/lib/x.jar that is /app/lib, and for a classes directory it is
	 * the directory itself. Returns null if the file is missing. With false, reads the bundled
	 * resource.
	 */
	protected InputSource getXMLServers(boolean customFile) {
		try {
			if (customFile) {
				String customPath = AbsXMLBuilder.class.getProtectionDomain().getCodeSource().getLocation()
						.toURI().getPath();
				// Any '%' left in the path is taken as a percent-escape and decoded as UTF-8
				// before building the File.
				if (customPath.contains("%")) {
					try {
						customPath = URLDecoder.decode(customPath, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				File customPathFile = new File(customPath);
				if (customPathFile.isFile()) {
					customPath = customPathFile.getParent() + File.separator + getXMLSettingsFile();
				} else {
					customPath = customPathFile.getPath() + File.separator + getXMLSettingsFile();
				}
				System.out.println("CUSTOM XML: " + customPath);
				File file = new File(customPath);
				if (file.exists()) {
					System.out.println("L2S: E-SOCIAL usando o XML: " + customPath);
					return new InputSource(new FileInputStream(file));
				} else {
					return null;
				}
			} else {
				// Class.getResource resolves a name without a leading slash against this class's
				// package.
				return new InputSource(AbsXMLBuilder.class.getResource(getXMLSettingsFile()).openStream());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The same name serves for the file beside the code source and for the classpath resource.
	 */
	protected abstract String getXMLSettingsFile();

	/**
	 * Chooses the overload by runtime type. Null gives null, which buildXML treats as "write
	 * nothing". The "${cUF}" mask is checked before the type, so it applies to any value. A type
	 * other than Date, Number or String is written with String.valueOf and its mask is ignored.
	 */
	public static String formatarValor(Object value, String mask) throws L2Exception {
		if (value == null) {
			return null;
		}
		if ("${cUF}".equals(mask)) {
			return String.valueOf(BRUtils.getUFNumber(String.valueOf(value)));
		}
		if (value instanceof Date) {
			return formatarValor((Date) value, mask);
		} else if (value instanceof Number) {
			return formatarValor((Number) value, mask);
		} else if (value instanceof String) {
			return formatarValor((String) value, mask);
		} else {
			return String.valueOf(value);
		}
	}

	/**
	 * A null mask returns the text unchanged. CPF/CNPJ masks keep only digits, and a mask ending
	 * in "Var" turns an empty result into null. TDec masks parse the text with Double.parseDouble,
	 * so "1,5" throws, and route it to the Number overload. Blank text gives null.
	 */
	private static String formatarValor(String value, String mask) {
		if (mask == null) {
			return value;
		}
		if (mask.startsWith("TCnpj") || mask.startsWith("TCpf")) {
			value = StrUtils.somenteNumeros(value);
			if (mask.endsWith("Var")) {
				if (value == null || "".equals(value)) {
					return null;
				}
			}
		} else if (mask.startsWith("TDec")) {
			if (value.trim().isEmpty())
				return null;
			return formatarValor(Double.parseDouble(value), mask);
		}
		return value;
	}

	/**
	 * Builds a DecimalFormat pattern of numInt zeros, ".", numDec zeros and numDecOpt '#' marks.
	 * Without a mask, "TDec_1104v" gives numDec 4, which the trailing v turns into 4 optional
	 * digits: pattern "0.####", so 3.14159 gives "3.1416" and 2 gives "2". "TDec_1102a04" gives
	 * numDec 2 and 4-2=2 optional digits: pattern "0.00##", so 1.5 gives "1.50". A mask outside
	 * TDec_ keeps the defaults, "0.00".
	 */
	private static String formatarValor(Number value, String mask) {
		int numInt = 1;
		int numDec = 2;
		int numDecOpt = 0;
		int maxSize = 11;
		if (mask == null) {
			mask = "TDec_1104v";
		}
		if (mask.equals("TDec_0302a04Max100")) {
			numInt = 1;
			numDec = 0;
			numDecOpt = 4;
		} else if (mask.equals("TDec_1204temperatura")) {
			// temperatura
			numInt = 1;
			numDec = 1;
			numDecOpt = 3;

		} else if (mask.startsWith("TDec_")) {
			if (mask.length() == 9) {
				// TDec_nn[nn]
				// a parte inteira eh apenas validada; numInt permanece 1
				Integer.valueOf(mask.substring(5, 7)).intValue();
				numDec = Integer.valueOf(mask.substring(7, 9));
			} else if (mask.length() >= 10) {
				// TDec_nn[nn] a nn[n]
				Integer.valueOf(mask.substring(5, 7)).intValue();
				numDec = Integer.valueOf(mask.substring(7, 9));
			} else {
				numDec = 0;
			}
			if (mask.length() >= 12 && (mask.charAt(9) == 'a')) {
				numDecOpt = Integer.valueOf(mask.substring(10, 12)).intValue() - numDec;
			} else if (mask.endsWith("v")) {
				numDecOpt = numDec;
				numDec = 0;
			} else {
				numDecOpt = 0;
			}
		}
		// Zero skips the pattern entirely: it yields "0", or null for masks ending in "Opc", so
		// the element is left out.
		if (value.doubleValue() == 0) {
			if (mask.endsWith("Opc")) {
				return null;
			}
			return "0";
		} else {
			String s = concatLeft("", numInt, "0") + "." + concatLeft("", numDec, "0")
					+ concatLeft("", numDecOpt, "#");
			DecimalFormat dcf = new DecimalFormat(s);
			dcf.setDecimalSeparatorAlwaysShown(false);
			dcf.setGroupingUsed(false);
			// Forcing '.' keeps the output independent of the default locale, and disabling
			// grouping keeps 1234567 from gaining separators.
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			dfs.setDecimalSeparator('.');
			dcf.setDecimalFormatSymbols(dfs);
			return dcf.format(value);
		}
	}

	/**
	 * A null or empty mask means TDateTimeUTC. "AAMM" must match exactly while the other names
	 * ignore case, and an unknown mask gives null. SimpleDateFormat uses the default time zone, so
	 * the local time is followed by the local offset, as in "T14:30:00-03:00".
	 */
	public static String formatarValor(Date date, String mask) {
		if (mask == null || "".equals(mask)) {
			mask = "TDateTimeUTC";
		}
		if ("AAMM".equals(mask)) {
			return new SimpleDateFormat("yyMM").format(date);
		} else if ("TDateTimeUTC".equalsIgnoreCase(mask)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			return sdf.format(date) + getTimeZone();
		} else if ("TData".equalsIgnoreCase(mask)) {
			return new SimpleDateFormat("yyyy-MM-dd").format(date);
		} else if ("TTime".equalsIgnoreCase(mask)) {
			return new SimpleDateFormat("HH:mm:ss").format(date);
		}
		return null;
	}

	/**
	 * Uses the offset in force now, not at the formatted date, and keeps its sign: -180 minutes
	 * gives "-03:00" and 60 gives "+01:00".
	 */
	private static String getTimeZone() {
		Calendar cal = Calendar.getInstance();
		// Adds the zone and daylight offsets in milliseconds and converts them to minutes. For
		// example, 330 minutes gives "+05:30", since 330/60 is 5 and 330%60 is 30.
		int offset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 1000 / 60;
		int tz = Math.abs(offset);
		return (offset < 0 ? "-" : "+") + concatLeft(String.valueOf(tz / 60), 2, "0") + ":" + concatLeft(String.valueOf(tz % 60), 2, "0");
	}

	/**
	 * Prepends concatValue until the length reaches newSize, so a value already that long is
	 * returned unchanged. Starting from "" it builds runs: ("", 3, "#") gives "###", and a newSize
	 * of 0 gives "".
	 */
	private static String concatLeft(String value, int newSize, String concatValue) {
		while (value.length() < newSize) {
			value = concatValue + value;
		}
		return value;
	}

	/**
	 * Once set, getXML serializes the existing document again, so values set after the first
	 * getXML never reach the output.
	 */
	private boolean done = false;
	/**
	 * Incremented by every constructor, so the first instance gets number 1; used only in
	 * toString.
	 */
	private static int lastXmlBuilderIndex = 0;
	private int xmlBuilderIndex;

	/**
	 * One entry per distinct path string, kept in the order first set.
	 */
	private List<TagPair> values = new ArrayList<>();
	private Document documento;
	private String versao;
	private String versaoNS;

	/* REGEX */
	private static final Pattern ELENAME_REGEX = Pattern.compile("(.+?)\\[");
	private static final Pattern ATTVALUE_REGEX = Pattern.compile("=['\"](.+?)['\"]");
	private static final Pattern ATTINDEX_REGEX = Pattern.compile("\\[(.+?)\\]");
	/**
	 * Matches only brackets holding digits, so "dmDev[3]" gives "3" while an attribute selector
	 * never counts as an index.
	 */
	private static final Pattern INDEX_REGEX = Pattern.compile("(\\[(\\d+)+\\])");
	private static final Pattern ATTNAME_REGEX = Pattern.compile("@(.+?)=");

	public static boolean DEBUG = false;

	/**
	 * Paths are resolved from the eSocial root, so a path's first segment normally names the event
	 * element created here. A null idEvento leaves out the Id attribute.
	 */
	public AbsXMLBuilder(String xmlName, String idEvento, String versao) throws ParserConfigurationException {
		super();
		xmlBuilderIndex = ++lastXmlBuilderIndex;
		setVersao(versao);
		DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
		documento = documentBuilder.newDocument();
		Element eSocialEl = documento.createElement("eSocial");
		eSocialEl.setAttribute("xmlns", getXMLNS(xmlName));
		documento.appendChild(eSocialEl);
		Element evento = documento.createElement(xmlName);
		if (idEvento != null) {
			evento.setAttribute("Id", idEvento);
		}
		eSocialEl.appendChild(evento);
	}

	/**
	 * Each dot-separated part goes through StrUtils.concatLeft with width 2 and "0", and the parts
	 * are joined with '_' after a leading "v". If that call left-pads like the private helper of
	 * the same name, "2.5" gives "v02_05".
	 */
	protected void setVersao(String versao) {
		this.versao = versao;
		String[] sv = versao.split("\\.");
		for (int i = 0; i < sv.length; i++) {
			sv[i] = StrUtils.concatLeft(sv[i], 2, "0");
		}
		versaoNS = "v";
		for (int i = 0; i < sv.length; i++) {
			if (i > 0) {
				versaoNS += "_";
			}
			versaoNS += sv[i];
		}
	}

	protected abstract String getXMLNS(String xmlName);

	/**
	 * Setting a path already present replaces its entry in place, keeping its first-set position,
	 * which ordernarTags uses as a tiebreak. Matching is by exact string, so "a/b[1]" and
	 * "a/b[01]" are separate entries. A null mask is looked up by the path with its indexes and
	 * selectors removed.
	 */
	private void setValue(String tags, Object value, String maskFormat, boolean emptyValue) {

		TagPair tagPair = new TagPair(tags, null, null, false);
		int i = values.indexOf(tagPair);
		if (maskFormat == null) {
			maskFormat = getDefaultMask(tags);
		}
		tagPair = new TagPair(tags, value, maskFormat, emptyValue);
		if (i != -1) {
			values.set(i, tagPair);
		} else {
			values.add(tagPair);
		}
	}

	/**
	 * Settings names must be full simple paths: "evt/dmDev[2]/ideDmDev" is looked up as
	 * "evt/dmDev/ideDmDev".
	 */
	private String getDefaultMask(String tags) {
		String path = getSimplePath(tags);
		return XML_TAGS_DEFAULT_MASK.get(path);
	}

	public void setValue(String tags, Object value, String maskFormat) throws L2Exception {
		setValue(tags, value, maskFormat, false);
	}

	/**
	 * Builds on the first call only, then passes the document to XmlUtils.docToXml with
	 * "US-ASCII".
	 */
	public String getXML() throws TransformerException, L2Exception {
		if (!done) {
			buildXML();
			done = true;
		}
		return XmlUtils.docToXml(documento, true, "US-ASCII");
	}

	/**
	 * Runs in settings order because new elements are always appended to their parent, so creation
	 * order becomes document order. A value that formats to null adds no element, not even the
	 * parents on its path.
	 */
	private void buildXML() throws L2Exception {
		List<TagPair> orderValues = ordernarTags();
		for (TagPair pair : orderValues) {
			String value = pair.emptyValue ? null : formatarValor(pair.value, pair.maskFormat);
			if (value != null) {
				Element destEl = getElement(documento.getDocumentElement(), pair.tagPath,
						(!pair.emptyValue && value != null));
				if (pair.emptyValue) {
					if(destEl != null) {
						destEl.getParentNode().removeChild(destEl);
					}
				} else {
					setElementValue(destEl, value);
				}
			}
		}
	}

	/**
	 * setTextContent replaces all child nodes, so if an element's own value is written after its
	 * child paths, those children are lost.
	 */
	private void setElementValue(Element el, String value) {
		el.setTextContent(value);
	}

	/**
	 * Resolves the path one segment at a time, each through getChild, starting at the given
	 * element.
	 */
	private Element getElement(Element el, String tagPath, boolean created) throws L2Exception {
		String[] tags = tagPath.split("/");
		Node destEl = el;
		for (String path : tags) {
			destEl = getChild((Element) destEl, path, created);
		}
		return (Element) destEl;
	}

	/**
	 * Tries the three segment forms in turn. An attribute selector returns the first same-named
	 * child whose attribute equals the quoted value, or a new child with that attribute. An index
	 * is 1-based. A plain name returns the first same-named child or appends one. With created
	 * false, a missing element gives null.
	 */
	private Element getChild(Element el, String tag, boolean created) throws L2Exception {
		// verifica se eh um atributo
		String attributeName = getAttName(tag);
		if (attributeName != null) {
			String attributeValue = getAttValue(tag, attributeName);
			String tagName = getElementName(tag);
			if (attributeValue != null) {
				for (Element child : getChildElements(el, tagName)) {
					Node attr = child.getAttributes().getNamedItem(attributeName);
					if (attr != null) {
						if (attributeValue.equals(attr.getTextContent())) {
							return child;
						}
					}
				}
			}
			if (created) {
				Element child = createElement(el, tagName);
				child.setAttribute(attributeName, attributeValue);
				return child;
			} else {
				return null;
			}
		}
		// verifica se eh um indice
		String index = getIndexNumber(tag);
		if (index != null) {
			String tagName = getElementName(tag);
			int idx = Integer.valueOf(index).intValue();
			List<Element> childs = getChildElements(el, tagName);
			// Each appended element is added to the list. Asking for [3] with none present appends
			// three elements and returns the last.
			if (childs.size() < idx) {
				if (created) {
					Element child = null;
					while (childs.size() < idx) {
						child = createElement(el, tagName);
						childs.add(child);
					}
					return child;
				} else {
					return null;
				}
			}
			// An index of 0 yields null.
			return idx < 1 ? null : childs.get(idx - 1);
		}
		List<Element> childs = getChildElements(el, tag);
		if (childs.size() < 1) {
			if (created) {
				return createElement(el, tag);
			} else {
				return null;
			}
		} else {
			return childs.get(0);
		}
	}

	/**
	 * Looks only at direct children and compares node names exactly.
	 */
	private List<Element> getChildElements(Element el, String tagName) {
		List<Element> childs = new ArrayList<>();
		for (Node child = el.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && tagName.equals(child.getNodeName())) {
				childs.add((Element) child);
			}
		}
		return childs;
	}

	/**
	 * Wraps any DOM failure in L2Exception. A segment such as "a[1", with no closing bracket, is
	 * taken as a plain name and fails here because '[' is not allowed in an element name.
	 */
	private Element createElement(Element el, String tagName) throws L2Exception {
		try {
			Element child = el.getOwnerDocument().createElement(tagName);
			el.appendChild(child);
			return child;
		} catch (Exception e) {
			throw new L2Exception("Falha ao criar o elemento: '" + tagName + "'.");
		}
	}

	private String getElementName(String tag) {
		Matcher matcher = ELENAME_REGEX.matcher(tag);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return tag;
	}

	/**
	 * With no attribute name, returns the content of the first brackets, so "dmDev[2]" gives "2".
	 * Otherwise it returns the quoted value.
	 */
	private String getAttValue(String tag, String attName) {
		Matcher matcher;
		if (attName == null) {
			// verifica se eh um indice
			matcher = ATTINDEX_REGEX.matcher(tag);
			if (matcher.find()) {
				return matcher.group(1);
			}
		} else {
			matcher = ATTVALUE_REGEX.matcher(tag);
			if (matcher.find()) {
				return matcher.group(1);
			}
		}
		return null;
	}

	private String getIndexNumber(String tag) {
		Matcher matcher = INDEX_REGEX.matcher(tag);
		if (matcher.find()) {
			return matcher.group(2);
		}
		return null;
	}

	private String getAttName(String tag) {
		Matcher matcher = ATTNAME_REGEX.matcher(tag);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}

	private Element getRootElement() {
		return documento.getDocumentElement();
	}

	/**
	 * Sorts values in place by each simple path's position in the settings order. A path not
	 * listed falls back to its parent's position. If either path is still unknown, or both share
	 * one position, both use the
	 * order in which they were first set. Items of the same list are ordered by their index.
	 */
	private List<TagPair> ordernarTags() {
		// Without any configured tags, the entries keep the order in which they were first set.
		if (XML_TAGS_SORTED.size() == 0) {
			return values;
		}

		// indexOf finds the first entry with a given simple path, so all items of one list share
		// the position of whichever item was set first.
		final List<String> posicaoOriginal = new ArrayList<>(values.size());
		for (TagPair pair : values) {
			posicaoOriginal.add(getSimplePath(pair.tagPath));
		}

		Comparator<TagPair> comparador = new Comparator<TagPair>() {
			@Override
			public int compare(TagPair o1, TagPair o2) {
				if (o1 == null || o2 == null) {
					return 0;
				}
				String tp1 = o1.tagPath;
				String tp2 = o2.tagPath;

				if (tp1 == null || tp2 == null) {
					return 0;
				}

				// ajustar a ordenacao para itens de uma mesma lista
				if (sameBasePath(tp1, tp2)) {
					String idx1 = getPathAttValue(getBasePath(tp1), tp1);
					String idx2 = getPathAttValue(getBasePath(tp2), tp2);
					if (idx1 != null && !idx1.equals(idx2)) {
						try {
							int i1 = Integer.valueOf(idx1);
							int i2 = Integer.valueOf(idx2);
							return i1 <= i2 ? -1 : 1;
						} catch (Exception e) {
							// indices nao numericos: ordena pelo caminho
						}
					}
				}

				if (tp1.indexOf("[") > 0) {
					tp1 = getSimplePath(tp1);
				}

				if (tp2.indexOf("[") > 0) {
					tp2 = getSimplePath(tp2);
				}

				if (tp1.equals(tp2)) {
					return 0;
				}

				// Positions come from the settings order; paths with no entry there are compared
				// by their first-set order instead.
				int tpIdx1 = getSortedIndexOf(tp1);
				int tpIdx2 = getSortedIndexOf(tp2);

				if (tpIdx1 == -1 || tpIdx2 == -1 || tpIdx1 == tpIdx2) {
					tpIdx1 = posicaoOriginal.indexOf(tp1);
					tpIdx2 = posicaoOriginal.indexOf(tp2);
				}

				// Paths that differ never compare as equal; the result is always 1 or -1.
				return (tpIdx1 > tpIdx2) ? 1 : -1;
			}

			// If the exact path is not listed, tries its parent one level up: "evt/ide/novo" falls
			// back to "evt/ide". A single-segment path that is not listed stays -1.
			private int getSortedIndexOf(String tp) {
				int tpIdx = XML_TAGS_SORTED.indexOf(tp);
				if (tpIdx == -1) {
					String[] tpSplit = tp.split("/");
					tp = tpSplit[0];
					for (int i = 1; i < tpSplit.length - 1; i++) {
						tp += "/" + tpSplit[i];
					}
					tpIdx = XML_TAGS_SORTED.indexOf(tp);
				}
				return tpIdx;
			}
		};

		// Sorts the instance's own list in place, so the entries stay reordered after getXML.
		Collections.sort(values, comparador);
		return values;
	}

	protected String getPathAttValue(String basePath, String fullPath) {
		int listSize = basePath.split("/").length;
		String pathSplit = fullPath.split("/")[listSize - 1];
		String attName = getAttName(pathSplit);
		return getAttValue(pathSplit, attName);
	}

	protected boolean sameBasePath(String path1, String path2) {
		return getBasePath(path1).equals(getBasePath(path2));
	}

	/**
	 * Keeps segments up to and including the first bracketed one, without brackets:
	 * "evt/dmDev[2]/ideDmDev" gives "evt/dmDev". The first segment is kept as written.
	 */
	private String getBasePath(String path) {
		String[] sp = path.split("/");
		String sp1 = sp[0];
		for (int i = 1; i < sp.length; i++) {
			sp1 += "/" + getElementName(sp[i]);
			if (sp[i].indexOf("[") >= 0) {
				break;
			}
		}
		return sp1;
	}

	protected String getSimplePath(String path) {
		String[] sp = path.split("/");
		String sp1 = sp[0];
		for (int i = 1; i < sp.length; i++) {
			sp1 += "/" + getElementName(sp[i]);
		}
		return sp1;
	}

	/**
	 * One recorded value per path. Equality uses only tagPath, which is what lets setValue find
	 * and replace an earlier entry.
	 */
	class TagPair {

		public String tagPath;
		public String maskFormat;
		public Object value;
		public boolean emptyValue;
		public Integer posicao = -1;

		private TagPair(String tags, Object value, String maskFormat, boolean emptyValue) {
			super();
			this.tagPath = tags;
			this.value = value;
			this.maskFormat = maskFormat;
			this.emptyValue = emptyValue;

		}

		/**
		 * Equal to a String holding the same path or to a TagPair with the same path; the value
		 * and mask are not compared.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof String) {
				return tagPath.equals(obj);
			}
			if (obj instanceof TagPair) {
				return tagPath.equals(((TagPair) obj).tagPath);
			}
			return false;
		}

		public String debugPrint() {
			return this.getClass().getSimpleName() + " TAG: \"" + this.tagPath + "\" VALUE: " + this.value;
		}

	}

	/**
	 * For example, "[ESOCIAL-XMLBUILDER:3 (2.5)]"; getUID returns this same string.
	 */
	@Override
	public String toString() {
		return "[ESOCIAL-XMLBUILDER:" + xmlBuilderIndex + " (" + getVersao() + ")]";
	}

	/* STATIC METHODS TO CONTROL INSTANCES */

	public static AbsXMLBuilder getXMLBuilder(Object xmlObject) throws L2Exception {
		// A builder is returned as it is. Any other object is turned into a string and used as an
		// exact key into _xmlBuilders, and an unknown key raises L2Exception.
		if (xmlObject == null) {
			throw new L2Exception("O XML não pode ser nulo.");
		}
		if (xmlObject instanceof AbsXMLBuilder) {
			return (AbsXMLBuilder) xmlObject;
		}
		if (!_xmlBuilders.containsKey(String.valueOf(xmlObject))) {
			throw new L2Exception("O XML informado ('" + String.valueOf(xmlObject) + "') não existe.");
		}
		return _xmlBuilders.get(String.valueOf(xmlObject));
	}

	public String getUID() {
		return this.toString();
	}

	protected String getVersao() {
		return versao;
	}

	protected String getVersaoNS() {
		return versaoNS;
	}

}
