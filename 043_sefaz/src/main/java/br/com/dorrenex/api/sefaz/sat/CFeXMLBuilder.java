/*
 * Builds a CF-e XML document from slash-separated tag paths. criarCFe validates the identifying
 * fields and seeds a builder, callers record values with setValue, and getXML writes them into a
 * DOM tree once and serializes it. Recorded values stay as TagPair entries until finalizeXML runs.
 * Before that, ordernarTags sorts them by the tag order in a settings XML loaded at class
 * initialization, and the same settings supply a default mask per simple path. Each builder
 * registers itself in a static map under its toString label, so getXMLBuilder can resolve either
 * the builder or that label.
 */
package br.com.dorrenex.api.sefaz.sat;

import br.com.dorrenex.api.httpcmd.RecoverableObject;
import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.sefaz.ServersXML;
import br.com.dorrenex.api.sefaz.xml.DataFormatUtils;
import br.com.dorrenex.api.sefaz.xml.XMLBuilderIntf;
import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

public class CFeXMLBuilder implements Serializable, XMLBuilderIntf, RecoverableObject {

	private static final long serialVersionUID = 6188252452231648960L;
	
	/**
	 * Registry of every constructed builder, keyed by its toString label, e.g. "[CF-e
	 * XMLBUILDER:3]"; the constructor fills it and getXMLBuilder reads it.
	 */
	protected static Map<String, CFeXMLBuilder> _xmlBuilders = new TreeMap<String, CFeXMLBuilder>();

	private static final String XML_SETTINGS_FILE = "l2s-cfe-xml-config.xml";
	/**
	 * Static initializers run in text order, so this is loaded before the static block below reads
	 * its root element.
	 */
	private static Document XML_SETTINGS = loadXMlSettings();

	/**
	 * Tag paths in the order they appear in the settings file; posicaoTag turns a path's index
	 * here into its sort position.
	 */
	private static List<String> XML_TAGS_SORTED;
	
	/**
	 * Maps a simple path (no brackets) to its mask; only tags whose mask attribute is non-empty
	 * get an entry.
	 */
	private static Map<String, String> XML_TAGS_DEFAULT_MASK;
	private final String timeZone;
	private List<TagPair> values = new ArrayList<TagPair>();
	private Document documento;
	private String chCFe;
	/**
	 * Incrementing the shared static counter gives each instance its own number, starting at 1,
	 * which forms the toString and UID label.
	 */
	private int xmlBuilderIndex = ++lastXmlBuilderIndex;
	/**
	 * Set by getXML after finalizeXML succeeds, so the recorded values are written into the DOM
	 * only once.
	 */
	private boolean xmlFinalizado;
	
	static {
		// Each <tag> element with a name attribute adds that name to XML_TAGS_SORTED in file
		// order; tags without attributes or without a name are skipped entirely.
		NodeList elementsByTagName = XML_SETTINGS.getDocumentElement().getElementsByTagName("tag");
		XML_TAGS_DEFAULT_MASK = new TreeMap<String, String>();
		XML_TAGS_SORTED = new ArrayList<String>(elementsByTagName.getLength());
		for (int i = 0; i < elementsByTagName.getLength(); i++) {
			if (elementsByTagName.item(i).hasAttributes()) {
				Node nomeTag = elementsByTagName.item(i).getAttributes().getNamedItem("name");
				if (nomeTag != null && nomeTag.getNodeValue() != null) {
					String nomeString = nomeTag.getNodeValue();
					XML_TAGS_SORTED.add(nomeString);
					Node mascara = elementsByTagName.item(i).getAttributes().getNamedItem("mask");
					if (mascara != null && mascara.getNodeValue() != null && !"".equals(mascara.getNodeValue())) {
						XML_TAGS_DEFAULT_MASK.put(nomeString, mascara.getNodeValue());
					}
				}
			}
		}
	}
	
	/**
	 * One recorded value per tag path. equals compares only tagPath and also accepts a bare
	 * String, so values.indexOf finds the entry for a path whatever its value or mask. When
	 * emptyValue is true, finalizeXML skips formatting the value.
	 */
	class TagPair implements Serializable {
		public String tagPath;
		public Object value;
		public String maskFormat;
		public Integer posicao = -1;
		public boolean emptyValue;

		private TagPair(String tagPath, Object value, String maskFormat, boolean emptyValue) {
			this.tagPath = tagPath;
			this.value = value;
			this.maskFormat = maskFormat;
			this.emptyValue = emptyValue;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof String) return (tagPath.equals(obj));
			if (obj instanceof TagPair) return tagPath.equals(((TagPair) obj).tagPath);
			return false;
		}
	}

	/**
	 * Checks run in this order and the first failure throws: cnpj, versaoDados, numeroCaixa and
	 * signAC must be non-empty, then cnpj must be digits only.
	 */
	private static void verificarParametros(String cnpj, String numeroCaixa, String versaoDados, String signAC) throws L2Exception {
		if (StrUtils.isNullOrEmpty(cnpj)) {
			throw new L2Exception("ERRO: CNPJ não informado. O CNPJ deve estar presente no certificado digital ou ser informado explicitamente.");
		}
		
		if (StrUtils.isNullOrEmpty(versaoDados)) {
			throw new L2Exception("ERRO: A versão dos dados (versaoDadosEnt) deve ser informada.");
		}
		
		if (StrUtils.isNullOrEmpty(numeroCaixa)) {
			throw new L2Exception("ERRO: O número do caixa (numeroCaixa) deve ser informado.");
		}

		if (StrUtils.isNullOrEmpty(signAC)) {
			throw new L2Exception("ERRO: A assinatura (signAC) deve ser informada.");
		}

		checkNumbersOnly(cnpj, "CNPJ");
	}

	/**
	 * Builds the builder with a "CFe" root and no connector, so timeZone is null for all
	 * formatting. The CNPJ is queued for both ide and emit.
	 */
	public static CFeXMLBuilder criarCFe(String cnpj, String numeroCaixa, String versaoDados, String signAC) throws ParserConfigurationException, L2Exception {
		verificarParametros(cnpj, numeroCaixa, versaoDados, signAC);

		CFeXMLBuilder builder = new CFeXMLBuilder(null, null, "CFe");
		// Unlike the setValue calls below, this attribute goes straight into the DOM, creating
		// CFe/infCFe now rather than at finalizeXML.
		builder.getElement(builder.getRootElement(), "infCFe", true).setAttribute("versaoDadosEnt", versaoDados);
		builder.setValue("infCFe/ide/CNPJ",	cnpj, null);
		builder.setValue("infCFe/ide/signAC", signAC, null);
		builder.setValue("infCFe/ide/numeroCaixa", numeroCaixa, null);		
		builder.setValue("infCFe/emit/CNPJ", cnpj, null);		

		return builder;
	}

	/**
	 * Stops at the first non-digit and reports its 1-based position, e.g. "12a4" fails at position
	 * 3. An empty string passes, because the loop never runs.
	 */
	private static String checkNumbersOnly(String s, String fieldName) throws L2Exception {
		for (int i = 0; i < s.length(); i++) {
			if (!StrUtils.isNumber(s.charAt(i))) {
				throw new L2Exception("O campo '" + fieldName + "' só pode conter números. (Valor: '" + s + "', posição: " + (i+1) + ")");
			}
		}
		return s;
	}

	/**
	 * Prefers a custom settings file next to the code location and falls back to the resource
	 * bundled with the class. It returns null only when the bundled file also fails, after
	 * printing the stack trace.
	 */
	public static Document loadXMlSettings() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		try {
			// Não resolve entidades externas ao ler o arquivo de configuração
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			db = dbf.newDocumentBuilder();
			
			InputSource servers = getXMLServers(true);
			
			// A parse failure in the custom file is swallowed on purpose so the bundled settings
			// are used instead.
			if (servers != null) {
				try {
					return db.parse(servers);
				} catch (Exception ex) {
					// Voltar com as configurações padrão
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
	 * With customFile true, it locates ServersXML's code source: a jar file yields its parent
	 * directory, a directory is used as is. It then appends XML_SETTINGS_FILE and returns null
	 * when no such file exists. With false, it opens the resource of that name relative to this
	 * class. IO and URI errors are printed and give null.
	 */
	public static InputSource getXMLServers(boolean customFile) {
		try {
			
			// Procura um arquivo de configuração personalizado ao lado do jar
			if (customFile) {
				String path = ServersXML.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
				// Decodes percent escapes such as "%20" in the location, so File can find the
				// directory.
				if (path.contains("%")) {
					try {
						path = URLDecoder.decode(path, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				File f = new File(path);
				String cfePath = null;
				
				if (f.isFile()) {
					cfePath = f.getParent() + File.separator + XML_SETTINGS_FILE;
				} else {
					cfePath = f.getPath() + File.separator + XML_SETTINGS_FILE;
				}
				
				System.out.println("CUSTOM XML: " + cfePath);
				
				File cfeFile = new File(cfePath);
				
				if (cfeFile.exists()) {
					System.out.println("L2S: NF-e usando XML: " + cfePath);
					
					// No charset is given, so the reader uses the platform default encoding.
					return new InputSource(new InputStreamReader(new FileInputStream(cfeFile)));
				}
				
				return null;
			}
			
			return new InputSource(CFeXMLBuilder.class.getResource(XML_SETTINGS_FILE).openStream());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	public String getChaveAcesso() {
		return chCFe;
	}
	
	/**
	 * Starts an empty DOM holding only the root element and registers the builder. timeZone comes
	 * from the connector's TIMEZONE parameter, or is null without a connector, and is passed to
	 * every DataFormatUtils.formatarValor call.
	 */
	public CFeXMLBuilder(SEFAZConector sefazConector, String chCFe, String rootElement) throws ParserConfigurationException {
		this.timeZone = sefazConector == null ? null : (String) sefazConector.getParametro("TIMEZONE");
		DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
		documento = documentBuilder.newDocument();
		Element element = documento.createElement(rootElement);
		documento.appendChild(element);
		_xmlBuilders.put(this.toString(), this);
	}
	
	/**
	 * A repeated path replaces its entry in place, keeping its list position, which ordernarTags
	 * uses to break ties. A new path is appended. A null mask falls back to the default for the
	 * simple path, e.g. "infCFe/det[2]/prod/vUnCom" looks up "infCFe/det/prod/vUnCom".
	 */
	private void setValue(String tagPath, Object value, String maskFormat, boolean nullValue) {
		TagPair tp = new TagPair(tagPath, null, null, false);
		int i = values.indexOf(tp);
		if (maskFormat == null) maskFormat = getDefaultMask(tagPath);
		tp = new TagPair(tagPath, value, maskFormat, nullValue);
		if (i != -1) {
			values.set(i, tp);
		} else {
			values.add(tp);
		}
	}
	
	private String getDefaultMask(String tagPath) {
		String simplePath = getSimplePath(tagPath);
		return XML_TAGS_DEFAULT_MASK.get(simplePath);
	}

	/**
	 * Only records the raw value; formatting and DOM writing wait until getXML.
	 */
	public void setValue(String tagPath, Object value, String maskFormat) {
		setValue(tagPath, value, maskFormat, false);
	}
	
	public String getXML() throws TransformerException {
		// Values are applied only once, so setValue calls after the first getXML do not reach the
		// output. A value that fails its mask comes back as a TransformerException.
		if (!xmlFinalizado) {
			try {
				finalizeXML();
			} catch (L2Exception e) {
				throw new TransformerException(e.getMessage(), e);
			}
			xmlFinalizado = true;
		}
		return XmlUtils.docToXml(documento, true);
	}
	
	/**
	 * Walks the sorted pairs and formats each value with its mask and the builder's timeZone. A
	 * null formatted value skips the pair, so no element is created for it. Otherwise getElement
	 * creates any missing elements on the path and the text content is replaced.
	 */
	private void finalizeXML() throws L2Exception {
		for (TagPair tagPair : ordernarTags()) {
			String valorTratado = tagPair.emptyValue ? null : DataFormatUtils.formatarValor(tagPair.value, tagPair.maskFormat, timeZone);
			if (valorTratado != null) {
				Element element = getElement(documento.getDocumentElement(), tagPair.tagPath, !tagPair.emptyValue && valorTratado != null);
				if (tagPair.emptyValue) {
					if (element != null) element.getParentNode().removeChild(element);
				} else {
					setElementValue(element, valorTratado);
				}
			}
		}
	}

	private void setElementValue(Element element, String value) {
		element.setTextContent(value);
	}

	/**
	 * Each segment resolves under the element found for the previous one, e.g. "infCFe/ide/CNPJ"
	 * goes root, infCFe, ide, CNPJ.
	 */
	private Element getElement(Element father, String tagPath, boolean create) {
		String[] tags = tagPath.split("/");
		Element elemento = father;
		for (String tag : tags) {
			elemento = getChild(elemento, tag, create);
		}
		return elemento;
	}

	private Element getChild(Element father, String tag, boolean create) {
		String attName = getAttName(tag);
		if (attName != null) {
			String attValue = getAttValue(tag, attName);
			String elementName = getElementName(tag);
			// Without a quoted value, e.g. "det[@nItem=1]", no existing element is searched.
			if (attValue != null) {
				NodeList nodes = father.getElementsByTagName(elementName);
				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					Node namedItem = node.getAttributes().getNamedItem(attName);
					if (namedItem != null && attValue.equals(namedItem.getTextContent())) {
						return (Element)node;
					}
				}
			}
			if (create) {
				Element elemento = createElement(father, elementName);
				elemento.setAttribute(attName, attValue);
				return elemento;
			}
		} else {
			String index = getIndexNumber(tag);
			if (index != null) {
				String elementName = getElementName(tag);
				// e.g. "det[3]" with one existing det appends two more and returns the last one
				// appended.
				int indexToBe = Integer.valueOf(index);
				Element elemento = null;
				NodeList nodes = father.getElementsByTagName(elementName);
				if (nodes.getLength() < indexToBe) {
					if (create) {
						elemento = null;
						// The NodeList from getElementsByTagName is live, so its length grows with
						// each appended element and the loop stops at indexToBe.
						while (nodes.getLength() < indexToBe) {
							elemento = createElement(father, elementName);
						}
					}
					return elemento;
				}
				return (Element) nodes.item(indexToBe - 1);
			} else {
				NodeList nodes = father.getElementsByTagName(tag);
				if (nodes.getLength() < 1) {
					return create ? createElement(father, tag) : null;
				} else {
					return (Element) nodes.item(0);
				}
			}
		}

		return null;
	}

	private Element createElement(Element father, String tag) {
		Document documento = father.getOwnerDocument();
		Element elemento = documento.createElement(tag);
		father.appendChild(elemento);
		return elemento;
	}

	private String getElementName(String tag) {
		// Text before the first "[", or the whole tag when there is none, e.g. "det[@nItem='1']"
		// gives "det".
		Matcher m = ELENAME_REGEX.matcher(tag);
		if (m.find()) return m.group(1);
		return tag;
	}

	private String getAttValue(String tag, String attName) {
		Matcher m;
		if (attName == null) {
			m = ATTINDEX_REGEX.matcher(tag);
		} else {
			m = ATTVALUE_REGEX.matcher(tag);
		}
		if (m.find()) return m.group(1);
		return null;
	}

	private String getIndexNumber(String tag) {
		Matcher m = INDEX_REGEX.matcher(tag);
		// Group 2 holds the digits of the first all-digit bracket, e.g. "det[12]" gives "12"; an
		// attribute bracket gives null.
		if (m.find()) return m.group(2);
		return null;
	}

	private String getAttName(String tag) {
		Matcher m = ATTNAME_REGEX.matcher(tag);
		if (m.find()) return m.group(1);
		return null;
	}

	public Element getRootElement() {
		return documento.getDocumentElement();
	}

	private List<TagPair> ordernarTags() {
		final List<String> posicaoOriginal = new ArrayList<String>(values.size());
		for (TagPair tp : values) posicaoOriginal.add(tp.tagPath);
		Comparator<TagPair> comparator = new Comparator<TagPair>() {
			@Override
			public int compare(TagPair o1, TagPair o2) {
				if (o1 == null || o2 == null) return 0;
				String s1 = o1.tagPath;
				String s2 = o2.tagPath;
				if (s1 == null || s2 == null) return 0;
				if (sameBasePath(s1, s2)) {
					String basePath1 = getBasePath(s1);
					String basePath2 = getBasePath(s2);
					String att1 = getPathAttValue(basePath1, s1);
					String att2 = getPathAttValue(basePath2, s2);
					if (att1 != null && !att1.equals(att2)) {
						try {
							// e.g. "2" against "10" gives -1. Non-numeric values throw
							// NumberFormatException, which drops to the path comparison below.
							return (Integer.valueOf(att1) <= Integer.valueOf(att2) ? -1 : 1);
						} catch (Exception ex) {
							// Não havendo números nos atributos ordena por element name ou simple path
						}
					}
				}
				if (s1.indexOf("[") > 0) s1 = getSimplePath(s1);
				if (s2.indexOf("[") > 0) s2 = getSimplePath(s2);
				if (s1.equals(s2)) return 0;
				int i1 = posicaoTag(s1);
				int i2 = posicaoTag(s2);
				// Tags não conhecidas seguem a ordem em que foram informadas
				if (i1 == i2) {
					// indexOf returns the first entry with that path; setValue keeps paths unique,
					// so this is the pair's own insertion position.
					i1 = posicaoOriginal.indexOf(o1.tagPath);
					i2 = posicaoOriginal.indexOf(o2.tagPath);
				}
				if (i1 > i2) return 1;
				return -1;
			}
		};
		
		// Collections.sort is stable, so pairs comparing 0 keep their relative order.
		Collections.sort(values, comparator);
		
		return values;
	}

	/**
	 * Twice the path's position in the settings file. A path not listed there goes right after the
	 * last listed path under its nearest listed parent (an odd value), so it stays inside that
	 * parent's group; with no listed parent it goes last.
	 */
	private static int posicaoTag(String path) {
		int i = XML_TAGS_SORTED.indexOf(path);
		if (i >= 0) return 2 * i;
		// Tries the nearest parent first, e.g. for unlisted "infCFe/det/prod/xNovo" it looks for
		// the last listed path starting with "infCFe/det/prod/", then "infCFe/det/", then
		// "infCFe/".
		for (String pai = path; pai.lastIndexOf('/') > 0; ) {
			pai = pai.substring(0, pai.lastIndexOf('/'));
			for (int j = XML_TAGS_SORTED.size() - 1; j >= 0; j--) {
				if (XML_TAGS_SORTED.get(j).startsWith(pai + "/")) return 2 * j + 1;
			}
		}
		return 2 * XML_TAGS_SORTED.size() + 1;
	}

	/**
	 * Takes the segment of s at the depth of basePath's last segment and reads its attribute
	 * value, or its bracket contents when it has no attribute.
	 */
	protected String getPathAttValue(String basePath, String s) {
		String[] basePathSplit = basePath.split("/");
		String[] spathSplit = s.split("/");
		String tag = spathSplit[basePathSplit.length - 1];
		return getAttValue(tag, getAttName(tag));
	}

	protected boolean sameBasePath(String path1, String path2) {
		return getBasePath(path1).equals(getBasePath(path2));
	}

	private String getBasePath(String path) {
		String[] spath = path.split("/");
		String basePath = spath[0];
		for (int i = 1; i < spath.length; i++) {
			basePath += "/" + getElementName(spath[i]);
			if (spath[i].indexOf("[") >= 0) break;
		}
		return basePath;
	}

	/**
	 * Strips brackets from every segment after the first, e.g. "infCFe/det[2]/prod" gives
	 * "infCFe/det/prod"; the first segment is kept verbatim.
	 */
	protected String getSimplePath(String path) {
		String[] spath = path.split("/");
		String basePath = spath[0];
		for (int i = 1; i < spath.length; i++) {
			basePath += "/" + getElementName(spath[i]);
		}
		return basePath;
	}

	private static int lastXmlBuilderIndex = 0;

	private static final Pattern ELENAME_REGEX = Pattern.compile("(.+?)\\[");
	private static final Pattern ATTVALUE_REGEX = Pattern.compile("=['\"](.+?)['\"]");
	private static final Pattern ATTINDEX_REGEX = Pattern.compile("\\[(.+?)\\]");
	private static final Pattern INDEX_REGEX = Pattern.compile("(\\[(\\d+)+\\])");
	private static final Pattern ATTNAME_REGEX = Pattern.compile("@(.+?)=");

	/**
	 * This label is both the registry key and the UID, so it must stay unique per instance.
	 */
	@Override
	public String toString() {
		return "[CF-e XMLBUILDER:" + this.xmlBuilderIndex + "]";
	}
		
	/**
	 * Accepts a builder directly or the String.valueOf of a registered label; anything else
	 * throws.
	 */
	public static CFeXMLBuilder getXMLBuilder(Object obj) throws L2Exception {
		if (obj == null) throw new L2Exception("O XML não pode ser nulo.");
		if (obj instanceof CFeXMLBuilder) {
			return (CFeXMLBuilder) obj;
		} else if (_xmlBuilders.containsKey(String.valueOf(obj))) {
			return _xmlBuilders.get(String.valueOf(obj));
		} else {
			throw new L2Exception("O XML informado ('"+String.valueOf(obj)+"') não existe.");
		}
	}

	@Override
	public String getUID() {
		return toString();
	}
}
